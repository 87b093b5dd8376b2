/*
 * Exports an ExpandedPlanFragment as a planFragment element through Flowable's plan item
 * definition export. It writes no extra attributes, and the body holds only the fragment's plan
 * items. The fragment's sentries and nested plan item definitions are not written here.
 * StageExport collects them and writes them inside the enclosing stage, so this exporter depends
 * on both being registered together.
 */
package com.jalvibex.core.cmmn.converter;

import com.jalvibex.core.cmmn.model.ExpandedPlanFragment;

import javax.xml.stream.XMLStreamWriter;

import org.flowable.cmmn.converter.CmmnXmlConverterOptions;
import org.flowable.cmmn.converter.export.AbstractPlanItemDefinitionExport;
import org.flowable.cmmn.converter.export.PlanItemExport;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.PlanItem;

public class PlanFragmentExport extends AbstractPlanItemDefinitionExport<ExpandedPlanFragment> {

    /**
     * Single shared instance, the one that CoreCmmnXmlConverter registers; the private constructor
     * keeps it the only one.
     */
    private static final PlanFragmentExport instance = new PlanFragmentExport();

    public static PlanFragmentExport getInstance() {
        return instance;
    }

    private PlanFragmentExport() {

    }

    protected Class<ExpandedPlanFragment> getExportablePlanItemDefinitionClass() {
        return ExpandedPlanFragment.class;
    }

    @Override
    protected String getPlanItemDefinitionXmlElementValue(ExpandedPlanFragment planFragment) {
        return "planFragment";
    }

    @Override
    protected void writePlanItemDefinitionSpecificAttributes(ExpandedPlanFragment planFragment, XMLStreamWriter xtw) throws Exception {
    }

    @Override
    protected void writePlanItemDefinitionBody(CmmnModel model, ExpandedPlanFragment planFragment, XMLStreamWriter xtw, CmmnXmlConverterOptions options) throws Exception {
        for (PlanItem planItem : planFragment.getPlanItems()) {
            PlanItemExport.writePlanItem(model, planItem, xtw);
        }
    }
}
