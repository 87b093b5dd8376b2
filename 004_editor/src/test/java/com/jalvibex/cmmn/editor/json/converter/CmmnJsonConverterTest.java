/*
 * Round-trip tests for the CMMN editor converter. Editor JSON is read into a CmmnModel, checked
 * there, and in two tests also written to XML and parsed back. The result is then written as JSON
 * again and checked shape by shape. collectShapes flattens the nested childShapes into a map by
 * resourceId so each shape can be asserted directly. Plan items are found by their JSON
 * resourceId, while definitions and stages carry the "id" property.
 */
package com.jalvibex.cmmn.editor.json.converter;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.core.cmmn.converter.CoreCmmnXmlConverter;
import com.jalvibex.core.cmmn.model.ExpandedPlanFragment;
import com.jalvibex.json.common.service.BaseJsonConversionContext;
import com.jalvibex.json.common.service.BaseModelConversionContext;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.flowable.cmmn.converter.CmmnXmlConverter;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.Criterion;
import org.flowable.cmmn.model.HumanTask;
import org.flowable.cmmn.model.PlanItem;
import org.flowable.cmmn.model.SentryOnPart;
import org.flowable.cmmn.model.Stage;
import org.flowable.cmmn.model.TimerEventListener;
import org.junit.jupiter.api.Test;

class CmmnJsonConverterTest {

    // The human task sits in a stage; its completion enters the milestone through a sentry, and
    // the milestone leaves the case through an exit criterion on the plan model. "loose1" is
    // docked to nothing, so it and the connector to it are dropped.
    private static final String CASE_JSON = """
            {"resourceId": "canvas", "stencil": {"id": "CMMNDiagram"}, "properties": {"id": "claimCase", "name": "Claim"},
             "childShapes": [
              {"resourceId": "planModel", "stencil": {"id": "CasePlanModel"}, "properties": {"name": "Claim plan"},
               "bounds": {"upperLeft": {"x": 40, "y": 40}, "lowerRight": {"x": 840, "y": 640}},
               "outgoing": [{"resourceId": "exit1"}],
               "childShapes": [
                {"resourceId": "stage1", "stencil": {"id": "ExpandedStage"}, "properties": {"id": "reviewStage", "name": "Review"},
                 "bounds": {"upperLeft": {"x": 50, "y": 50}, "lowerRight": {"x": 350, "y": 250}}, "outgoing": [],
                 "childShapes": [
                  {"resourceId": "task1", "stencil": {"id": "HumanTask"}, "properties": {"id": "reviewTask", "name": "Review claim", "assignee": "kermit"},
                   "bounds": {"upperLeft": {"x": 30, "y": 30}, "lowerRight": {"x": 130, "y": 110}}, "outgoing": [{"resourceId": "connector1"}], "childShapes": []}]},
                {"resourceId": "milestone1", "stencil": {"id": "Milestone"}, "properties": {"id": "reviewed", "name": "Reviewed"},
                 "bounds": {"upperLeft": {"x": 450, "y": 100}, "lowerRight": {"x": 570, "y": 140}},
                 "outgoing": [{"resourceId": "entry1"}, {"resourceId": "connector2"}], "childShapes": []},
                {"resourceId": "entry1", "stencil": {"id": "EntryCriterion"}, "properties": {"ifpartcondition": "${approved}"},
                 "bounds": {"upperLeft": {"x": 441, "y": 106}, "lowerRight": {"x": 459, "y": 134}}, "childShapes": []},
                {"resourceId": "connector1", "stencil": {"id": "Connector"}, "properties": {}, "target": {"resourceId": "entry1"},
                 "sourcePosition": {"x": 270, "y": 160}, "bendPoints": [{"x": 400, "y": 160}], "targetPosition": {"x": 490, "y": 160}, "childShapes": []},
                {"resourceId": "connector2", "stencil": {"id": "Connector"}, "properties": {}, "target": {"resourceId": "exit1"},
                 "sourcePosition": {"x": 610, "y": 160}, "targetPosition": {"x": 840, "y": 354}, "childShapes": []},
                {"resourceId": "loose1", "stencil": {"id": "EntryCriterion"}, "properties": {},
                 "bounds": {"upperLeft": {"x": 600, "y": 300}, "lowerRight": {"x": 618, "y": 328}}, "childShapes": []},
                {"resourceId": "connector3", "stencil": {"id": "Connector"}, "properties": {}, "source": "task1", "target": "loose1", "childShapes": []}]},
              {"resourceId": "exit1", "stencil": {"id": "ExitCriterion"}, "properties": {},
               "bounds": {"upperLeft": {"x": 831, "y": 340}, "lowerRight": {"x": 849, "y": 368}}, "childShapes": []}]}
            """;

    // A timer event listener with its timer, and a plan fragment holding a human task.
    private static final String TIMER_AND_FRAGMENT_JSON = """
            {"resourceId": "canvas", "stencil": {"id": "CMMNDiagram"}, "properties": {"id": "timerCase"},
             "childShapes": [
              {"resourceId": "planModel", "stencil": {"id": "CasePlanModel"}, "properties": {},
               "bounds": {"upperLeft": {"x": 40, "y": 40}, "lowerRight": {"x": 840, "y": 640}}, "outgoing": [],
               "childShapes": [
                {"resourceId": "timer1", "stencil": {"id": "TimerEventListener"}, "properties": {"id": "reminder", "timerexpression": {"timeduration": "R5/PT15M"}},
                 "bounds": {"upperLeft": {"x": 50, "y": 50}, "lowerRight": {"x": 80, "y": 80}}, "outgoing": [], "childShapes": []},
                {"resourceId": "fragment1", "stencil": {"id": "ExpandedPlanFragment"}, "properties": {"id": "checks", "name": "Checks"},
                 "bounds": {"upperLeft": {"x": 150, "y": 50}, "lowerRight": {"x": 450, "y": 250}}, "outgoing": [],
                 "childShapes": [
                  {"resourceId": "task2", "stencil": {"id": "HumanTask"}, "properties": {"id": "checkTask", "name": "Check"},
                   "bounds": {"upperLeft": {"x": 30, "y": 30}, "lowerRight": {"x": 130, "y": 110}}, "outgoing": [], "childShapes": []}]}]}]}
            """;

    /**
     * Uses CoreCmmnXmlConverter rather than the plain CmmnXmlConverter, since the expanded plan
     * fragment must survive the XML step.
     */
    @Test
    void timerEventListenerAndPlanFragmentSurviveCmmnXmlAndBack() throws Exception {
        CmmnJsonConverter jsonConverter = new CmmnJsonConverter();
        CmmnModel cmmnModel = jsonConverter.convertToCmmnModel(new ObjectMapper().readTree(TIMER_AND_FRAGMENT_JSON),
                new BaseModelConversionContext(null, null, null));

        // The object form of "timerexpression" is read; the value does not end in "T", so it comes
        // through unchanged.
        assertThat(((TimerEventListener) cmmnModel.findPlanItem("timer1").getPlanItemDefinition()).getTimerExpression()).isEqualTo("R5/PT15M");
        assertThat(cmmnModel.findPlanItem("fragment1").getPlanItemDefinition()).isInstanceOf(ExpandedPlanFragment.class);
        // The parent stage is identified by the fragment's "id" property ("checks"), not by its
        // resource id "fragment1".
        assertThat(cmmnModel.findPlanItem("task2").getParentStage().getId()).isEqualTo("checks");

        CoreCmmnXmlConverter xmlConverter = new CoreCmmnXmlConverter();
        byte[] xml = xmlConverter.convertToXML(cmmnModel);
        // The lambda gives each call a new stream over the same XML bytes.
        CmmnModel parsedModel = xmlConverter.convertToCmmnModel(() -> new ByteArrayInputStream(xml), true, false);
        // This is checked before converting to JSON, so a failure here points at the XML step
        // rather than the JSON writer.
        assertThat(parsedModel.findPlanItem("fragment1").getPlanItemDefinition()).isInstanceOf(ExpandedPlanFragment.class);
        JsonNode caseJson = jsonConverter.convertToJson(parsedModel, new BaseJsonConversionContext(null));

        Map<String, JsonNode> shapes = new HashMap<>();
        collectShapes(caseJson, shapes);
        // The set must match exactly, so no connectors or extra shapes may appear. The canvas is
        // not included, because collectShapes starts with the canvas's children.
        assertThat(shapes.keySet()).containsExactlyInAnyOrder("planModel", "timer1", "fragment1", "task2");
        assertThat(shapes.get("timer1").path("stencil").path("id").asText()).isEqualTo("TimerEventListener");
        assertThat(shapes.get("timer1").path("properties").path("timerexpression").path("timeduration").asText()).isEqualTo("R5/PT15M");
        assertThat(shapes.get("fragment1").path("stencil").path("id").asText()).isEqualTo("ExpandedPlanFragment");
        // findValuesAsText searches the whole subtree, so containsExactly also proves that task2
        // has no nested shape with a resourceId.
        assertThat(shapes.get("fragment1").path("childShapes").findValuesAsText("resourceId")).containsExactly("task2");
        assertThat(shapes.get("task2").path("properties").path("id").asText()).isEqualTo("checkTask");
    }

    /**
     * Uses the plain CmmnXmlConverter; this case has no core-only elements.
     */
    @Test
    void caseJsonSurvivesCmmnXmlAndBack() throws Exception {
        CmmnJsonConverter jsonConverter = new CmmnJsonConverter();
        CmmnModel cmmnModel = jsonConverter.convertToCmmnModel(new ObjectMapper().readTree(CASE_JSON),
                new BaseModelConversionContext(null, null, null));

        // The plan model is reached through the primary case, not through findPlanItem.
        Stage planModel = cmmnModel.getPrimaryCase().getPlanModel();
        PlanItem task = cmmnModel.findPlanItem("task1");
        assertThat(((HumanTask) task.getPlanItemDefinition()).getAssignee()).isEqualTo("kermit");
        // The stage takes its "id" property "reviewStage", while the task is still found by its
        // resource id "task1".
        assertThat(task.getParentStage().getId()).isEqualTo("reviewStage");
        // entry1 becomes the milestone's entry criterion because it is listed in milestone1's
        // outgoing. connector1, which links task1 to entry1, supplies the on-part source.
        Criterion entry = cmmnModel.findPlanItem("milestone1").getEntryCriteria().get(0);
        SentryOnPart onPart = entry.getSentry().getOnParts().get(0);
        assertThat(onPart.getSourceRef()).isEqualTo("task1");
        // With no transition event set on connector1, the on-part for a human task source is
        // expected to be "complete".
        assertThat(onPart.getStandardEvent()).isEqualTo("complete");
        assertThat(entry.getSentry().getSentryIfPart().getCondition()).isEqualTo("${approved}");
        // exit1 is listed in planModel's outgoing, so it ends up on the plan model; its on-part
        // from the milestone is "occur".
        assertThat(planModel.getExitCriteria().get(0).getSentry().getOnParts().get(0).getStandardEvent()).isEqualTo("occur");
        // Model coordinates are absolute: plan model x 40, plus stage x 50, plus task x 30, gives
        // 120.
        assertThat(cmmnModel.getGraphicInfo("task1").getX()).isEqualTo(120);
        assertThat(cmmnModel.getCriterion("loose1")).isNull();
        // Association ids are the connector resource ids; connector3 is not among them.
        assertThat(cmmnModel.getAssociations()).extracting("id").containsExactlyInAnyOrder("connector1", "connector2");

        CmmnXmlConverter xmlConverter = new CmmnXmlConverter();
        byte[] xml = xmlConverter.convertToXML(cmmnModel);
        CmmnModel parsedModel = xmlConverter.convertToCmmnModel(() -> new ByteArrayInputStream(xml), true, false);
        JsonNode caseJson = jsonConverter.convertToJson(parsedModel, new BaseJsonConversionContext(null));

        assertThat(caseJson.path("properties").path("id").asText()).isEqualTo("claimCase");
        Map<String, JsonNode> shapes = new HashMap<>();
        collectShapes(caseJson, shapes);
        // entry1 and exit1 come back as shapes of their own, and both surviving connectors are
        // present.
        assertThat(shapes.keySet()).containsExactlyInAnyOrder("planModel", "stage1", "task1", "milestone1", "entry1", "exit1",
                "connector1", "connector2");
        assertThat(shapes.get("stage1").path("stencil").path("id").asText()).isEqualTo("ExpandedStage");
        assertThat(shapes.get("task1").path("properties").path("id").asText()).isEqualTo("reviewTask");
        assertThat(shapes.get("task1").path("properties").path("assignee").asText()).isEqualTo("kermit");
        // Writing JSON makes bounds relative to the parent again, turning the absolute 120 back
        // into 30.
        assertThat(shapes.get("task1").path("bounds").path("upperLeft").path("x").asDouble()).isEqualTo(30);
        assertThat(shapes.get("milestone1").path("stencil").path("id").asText()).isEqualTo("Milestone");
        // containsExactly checks order too: entry1 must come before connector2, as in the input.
        assertThat(shapes.get("milestone1").path("outgoing").findValuesAsText("resourceId")).containsExactly("entry1", "connector2");
        assertThat(shapes.get("entry1").path("properties").path("ifpartcondition").asText()).isEqualTo("${approved}");
        // connector1 had no source in the input JSON; the output names both ends as plain text
        // ids.
        assertThat(shapes.get("connector1").path("source").asText()).isEqualTo("task1");
        assertThat(shapes.get("connector1").path("target").asText()).isEqualTo("entry1");
        // The bend point keeps the x value it was given, 400.
        assertThat(shapes.get("connector1").path("bendPoints").get(0).path("x").asDouble()).isEqualTo(400);
        // The connector's "transitionevent" matches the exit criterion's on-part event, "occur".
        assertThat(shapes.get("connector2").path("properties").path("transitionevent").asText()).isEqualTo("occur");
    }

    /**
     * No XML step here: the JSON goes to a model and straight back to JSON.
     */
    @Test
    void jsonArrayInitVariableAndScopedConditionTargetSurviveConversion() throws Exception {
        // Inside the text block, \\" becomes \" in the JSON text, so the parsed value is the
        // string ["a","b"], not an array.
        String caseJson = """
                {"resourceId": "canvas", "stencil": {"id": "CMMNDiagram"}, "properties": {"id": "varCase"},
                 "childShapes": [
                  {"resourceId": "planModel", "stencil": {"id": "CasePlanModel"}, "properties": {},
                   "bounds": {"upperLeft": {"x": 40, "y": 40}, "lowerRight": {"x": 840, "y": 640}}, "outgoing": [],
                   "childShapes": [
                    {"resourceId": "vars1", "stencil": {"id": "VariableActivity"}, "properties": {"id": "initVars", "stencilid": "VariableActivity",
                      "initvariablemap": {"totalCount": 1, "items": [{"name": "tags", "valueType": "jsonArray", "value": "[\\"a\\",\\"b\\"]"}]}},
                     "bounds": {"upperLeft": {"x": 50, "y": 50}, "lowerRight": {"x": 150, "y": 130}}, "outgoing": [], "childShapes": []},
                    {"resourceId": "timer1", "stencil": {"id": "TimerEventListener"}, "properties": {"id": "reminder",
                      "availablecondition": {"match": "all", "children": [{"sourceValue": {"name": "amount", "variableType": "variable"},
                        "operator": "equals", "targetValue": {"name": "limit", "variableType": "variable", "scope": "root"}}]}},
                     "bounds": {"upperLeft": {"x": 200, "y": 50}, "lowerRight": {"x": 230, "y": 80}}, "outgoing": [], "childShapes": []}]}]}
                """;
        CmmnJsonConverter jsonConverter = new CmmnJsonConverter();
        CmmnModel cmmnModel = jsonConverter.convertToCmmnModel(new ObjectMapper().readTree(caseJson), new BaseModelConversionContext(null, null, null));

        // The "root" scope on the target value becomes a "root." prefix, giving equals(amount,
        // root.limit).
        assertThat(((TimerEventListener) cmmnModel.findPlanItem("timer1").getPlanItemDefinition()).getAvailableConditionExpression())
                .isEqualTo("${vars:equals(amount, root.limit)}");

        Map<String, JsonNode> shapes = new HashMap<>();
        collectShapes(jsonConverter.convertToJson(cmmnModel, new BaseJsonConversionContext(null)), shapes);
        // asText returns the text of a text node, so this also checks that the value is still a
        // JSON string rather than a parsed array.
        assertThat(shapes.get("vars1").path("properties").path("initvariablemap").path("items").path(0).path("value").asText())
                .isEqualTo("[\"a\",\"b\"]");
    }

    /**
     * Walks depth-first and never adds the root node itself. A node with no "childShapes" yields a
     * missing node whose iteration is empty, which ends the recursion. A resourceId seen twice
     * keeps the shape visited last.
     */
    private static void collectShapes(JsonNode parentNode, Map<String, JsonNode> shapes) {
        for (JsonNode shapeNode : parentNode.path("childShapes")) {
            shapes.put(shapeNode.path("resourceId").asText(), shapeNode);
            collectShapes(shapeNode, shapes);
        }
    }
}
