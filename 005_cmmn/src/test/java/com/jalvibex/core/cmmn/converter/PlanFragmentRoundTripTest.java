/*
 * Checks that a planFragment survives a read, a write and a second read through
 * CoreCmmnXmlConverter. The XML is parsed into a model, and the test checks that the fragment and
 * the entry criterion of its inner plan item resolve. It then moves the task definition and sentry
 * into the fragment, the way an editor-built model holds them, and writes XML. The write must put
 * the plan item inside the fragment and the definition after it. Rereading must resolve the sentry
 * again, and writing the reread model must give exactly the same XML as the first write.
 */
package com.jalvibex.core.cmmn.converter;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalvibex.core.cmmn.model.ExpandedPlanFragment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.HumanTask;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.Stage;
import org.junit.jupiter.api.Test;

class PlanFragmentRoundTripTest {

    /**
     * piTaskB sits inside the fragment, but taskB and sentryB are declared beside it in the case
     * plan model, so the reference only resolves because the fragment is read like a stage.
     */
    private static final String XML = """
            <definitions xmlns="http://www.omg.org/spec/CMMN/20151109/MODEL" targetNamespace="http://flowable.org/cmmn">
              <case id="fragmentCase">
                <casePlanModel id="planModel">
                  <planItem id="piTaskA" definitionRef="taskA"/>
                  <planItem id="piFragment" definitionRef="fragment"/>
                  <sentry id="sentryB">
                    <planItemOnPart id="onPartB" sourceRef="piTaskA"><standardEvent>complete</standardEvent></planItemOnPart>
                  </sentry>
                  <humanTask id="taskA" name="A"/>
                  <planFragment id="fragment" name="Fragment">
                    <planItem id="piTaskB" definitionRef="taskB">
                      <entryCriterion id="entryB" sentryRef="sentryB"/>
                    </planItem>
                  </planFragment>
                  <humanTask id="taskB" name="B"/>
                </casePlanModel>
              </case>
            </definitions>
            """;

    @Test
    void planFragmentIsWrittenAndReadBack() {
        CoreCmmnXmlConverter converter = new CoreCmmnXmlConverter();
        CmmnModel model = read(converter, XML.getBytes(StandardCharsets.UTF_8));

        assertThat(model.getPrimaryCase().getPlanModel().findPlanItemDefinitionInStageOrDownwards("fragment"))
                .isInstanceOf(ExpandedPlanFragment.class);
        PlanItem taskB = model.findPlanItem("piTaskB");
        assertThat(taskB.getPlanItemDefinition()).isInstanceOf(HumanTask.class);
        // The chain goes from entry criterion to sentry, then to its first on-part and its source
        // plan item; an id of piTaskA shows that the sentry declared outside the fragment was
        // linked.
        assertThat(taskB.getEntryCriteria().get(0).getSentry().getOnParts().get(0).getSource().getId()).isEqualTo("piTaskA");

        // As an editor-built model has them: the fragment holds its own definition and sentry,
        // which StageExport lifts into the enclosing stage.
        Stage planModel = model.getPrimaryCase().getPlanModel();
        ExpandedPlanFragment fragment = (ExpandedPlanFragment) planModel.findPlanItemDefinitionInStageOrDownwards("fragment");
        // Each element is added to the fragment before it is removed from the plan model, so it
        // ends up held once, by the fragment; clearing all sentries works because sentryB is the
        // plan model's only sentry.
        fragment.addPlanItemDefinition(taskB.getPlanItemDefinition());
        fragment.addSentry(planModel.getSentries().get(0));
        planModel.getPlanItemDefinitions().remove(taskB.getPlanItemDefinition());
        planModel.getSentries().clear();

        byte[] xml = converter.convertToXML(model);
        String written = new String(xml, StandardCharsets.UTF_8);
        // The patterns allow any whitespace between tags, so indentation does not matter; the
        // second pattern requires taskB to be written right after the fragment closes.
        assertThat(written).containsPattern("<planFragment id=\"fragment\" name=\"Fragment\">\\s*<planItem id=\"piTaskB\"")
                .containsPattern("</planFragment>\\s*<humanTask id=\"taskB\"");
        CmmnModel readBack = read(converter, xml);
        assertThat(readBack.findPlanItem("piTaskB").getEntryCriteria().get(0).getSentry().getId()).isEqualTo("sentryB");
        // Comparing the second write with the first shows that a reread model gives identical
        // output.
        assertThat(new String(converter.convertToXML(readBack), StandardCharsets.UTF_8)).isEqualTo(written);
    }

    private static CmmnModel read(CoreCmmnXmlConverter converter, byte[] xml) {
        // The lambda opens a new stream over the same bytes each time the converter asks for one.
        return converter.convertToCmmnModel(() -> new ByteArrayInputStream(xml), false, false);
    }
}
