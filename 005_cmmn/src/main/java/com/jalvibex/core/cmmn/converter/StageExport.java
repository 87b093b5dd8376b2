/*
 * Overrides Flowable's stage body export so that the content of nested ExpandedPlanFragments is
 * flattened into the nearest enclosing stage. The body is written in groups: plan items, then
 * sentries, then plan item definitions, then the plan model's exit criteria. In each group, the
 * fragments' recursively gathered sentries and definitions follow the stage's own.
 */
package com.jalvibex.core.cmmn.converter;

import com.jalvibex.core.cmmn.model.ExpandedPlanFragment;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamWriter;

import org.flowable.cmmn.converter.CmmnXmlConverterOptions;
import org.flowable.cmmn.converter.export.CriteriaExport;
import org.flowable.cmmn.converter.export.PlanItemDefinitionExport;
import org.flowable.cmmn.converter.export.PlanItemExport;
import org.flowable.cmmn.converter.export.SentryExport;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.PlanItemDefinition;
import org.flowable.cmmn.model.Sentry;
import org.flowable.cmmn.model.Stage;

public class StageExport extends org.flowable.cmmn.converter.export.StageExport {

    private static final StageExport instance = new StageExport();

    public static StageExport getInstance() {
        return instance;
    }

    private StageExport() {

    }

    @Override
    protected void writePlanItemDefinitionBody(CmmnModel model, Stage stage, XMLStreamWriter xtw, CmmnXmlConverterOptions options) throws Exception {
        for (PlanItem planItem : stage.getPlanItems()) {
            PlanItemExport.writePlanItem(model, planItem, xtw);
        }

        // Filled by the recursive walk before any sentry or definition is written, so that each
        // kind can go out in its own pass.
        List<PlanItemDefinition> childPlanItemDefinitions = new ArrayList<>();
        List<Sentry> childSentries = new ArrayList<>();

        for (PlanItemDefinition planItemDefinition : stage.getPlanItemDefinitions()) {
            // Only fragments are walked. The fragment definitions themselves are still written by
            // the loop below, as planFragment elements.
            if (planItemDefinition instanceof ExpandedPlanFragment) {
                addPlanItemDefinitionsInChildPlanFragments((ExpandedPlanFragment) planItemDefinition, childPlanItemDefinitions, childSentries);
            }
        }

        for (Sentry sentry : stage.getSentries()) {
            SentryExport.writeSentry(model, sentry, xtw);
        }

        for (Sentry sentry : childSentries) {
            SentryExport.writeSentry(model, sentry, xtw);
        }

        for (PlanItemDefinition planItemDefinition : stage.getPlanItemDefinitions()) {
            PlanItemDefinitionExport.writePlanItemDefinition(model, planItemDefinition, xtw, options);
        }

        for (PlanItemDefinition planItemDefinition : childPlanItemDefinitions) {
            PlanItemDefinitionExport.writePlanItemDefinition(model, planItemDefinition, xtw, options);
        }

        // Exit criteria go into the body only for the plan model stage.
        if (stage.isPlanModel()) {
            if (stage.getExitCriteria() != null && !stage.getExitCriteria().isEmpty()) {
                CriteriaExport.writeCriteriaElements("exitCriterion", stage.getExitCriteria(), xtw);
            }
        }
    }

    /**
     * Depth-first walk that adds a fragment's sentries first, then each definition after the
     * content of any nested fragment inside it. Example: fragment A holds fragment B, which holds
     * task T. This gives definitions [T, B] and sentries A's then B's; A itself is written by the
     * caller's own loop. Definitions are deduplicated through contains, which uses equals;
     * sentries are not deduplicated.
     */
    private void addPlanItemDefinitionsInChildPlanFragments(ExpandedPlanFragment planFragment, List<PlanItemDefinition> childPlanItemDefinitions, List<Sentry> childSentries) {
        childSentries.addAll(planFragment.getSentries());
        for (PlanItemDefinition planItemDefinition : planFragment.getPlanItemDefinitions()) {
            if (planItemDefinition instanceof ExpandedPlanFragment) {
                ExpandedPlanFragment expandedPlanFragment = (ExpandedPlanFragment) planItemDefinition;
                addPlanItemDefinitionsInChildPlanFragments(expandedPlanFragment, childPlanItemDefinitions, childSentries);
            }
            if (!childPlanItemDefinitions.contains(planItemDefinition)) {
                childPlanItemDefinitions.add(planItemDefinition);
            }
        }
    }
}
