/*
 * Tests the BPMN editor-JSON converter in both directions. Models are built from canvas JSON whose
 * child shapes carry stencil ids, properties, bounds and flow links. Each is converted to a
 * BpmnModel, written to BPMN XML with the Flowable converter and parsed back, then turned into
 * editor JSON again. The tests assert on element types, default flows, geometry, custom properties
 * and nested sub-process children. Other cases cover a sequence flow with no target, a structured
 * condition rendered as an expression, and a JSON-array variable mapping read from XML.
 */
package com.jalvibex.editor.language.json.converter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.entry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.json.common.service.BaseJsonConversionContext;
import com.jalvibex.json.common.service.BaseModelConversionContext;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.ExclusiveGateway;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.UserTask;
import org.junit.jupiter.api.Test;

class BpmnJsonConverterTest {

    /**
     * The canvas holds three shapes and two sequence flows. Shapes name their flows in "outgoing",
     * and flows name their ends in "source" and "target". The review task carries "reviewnote", a
     * property with no BPMN counterpart. flow2 is marked "defaultflow", so review's default flow
     * is expected to be flow2.
     */
    private static final String MODEL_JSON = """
            {"resourceId": "canvas", "stencil": {"id": "BPMNDiagram"}, "properties": {"process_id": "orderProcess", "name": "Order"},
             "childShapes": [
              {"resourceId": "start", "stencil": {"id": "StartNoneEvent"}, "properties": {}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 100, "y": 100}, "lowerRight": {"x": 130, "y": 130}}, "outgoing": [{"resourceId": "flow1"}]},
              {"resourceId": "review", "stencil": {"id": "FormTask"}, "childShapes": [],
               "properties": {"name": "Review", "assignee": "kermit", "reviewnote": "check twice"},
               "bounds": {"upperLeft": {"x": 180, "y": 75}, "lowerRight": {"x": 280, "y": 155}}, "outgoing": [{"resourceId": "flow2"}]},
              {"resourceId": "archive", "stencil": {"id": "ServiceTask"}, "properties": {"delegateexpression": "${archiveService}"},
               "childShapes": [], "bounds": {"upperLeft": {"x": 330, "y": 75}, "lowerRight": {"x": 430, "y": 155}}, "outgoing": []},
              {"resourceId": "flow1", "stencil": {"id": "SequenceFlow"}, "source": "start", "target": "review", "properties": {},
               "sourcePosition": {"x": 130, "y": 115}, "targetPosition": {"x": 180, "y": 115}, "bendPoints": []},
              {"resourceId": "flow2", "stencil": {"id": "SequenceFlow"}, "source": "review", "target": "archive", "properties": {"defaultflow": true},
               "sourcePosition": {"x": 280, "y": 115}, "targetPosition": {"x": 330, "y": 115}, "bendPoints": []}
             ]}""";

    /**
     * One shape for each stencil type checked after the XML round trip. The gateway "decide" has
     * two outgoing flows: toScript is the default and toRule is conditional. "sub" and "onError"
     * hold their own child shapes, which must come back nested rather than at top level.
     */
    private static final String FLOW_ELEMENTS_JSON = """
            {"resourceId": "canvas", "stencil": {"id": "BPMNDiagram"}, "properties": {"process_id": "flowProcess"},
             "childShapes": [
              {"resourceId": "decide", "stencil": {"id": "Exclusive_Databased_Gateway"}, "properties": {}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 0, "y": 0}, "lowerRight": {"x": 40, "y": 40}}, "outgoing": [{"resourceId": "toScript"}, {"resourceId": "toRule"}]},
              {"resourceId": "script", "stencil": {"id": "ScriptTask"}, "properties": {"scriptformat": "groovy", "script": "x = 1"}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 100, "y": 0}, "lowerRight": {"x": 200, "y": 80}}, "outgoing": []},
              {"resourceId": "rule", "stencil": {"id": "BusinessRuleTask"}, "properties": {"resultvariable": "decision"}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 100, "y": 100}, "lowerRight": {"x": 200, "y": 180}}, "outgoing": []},
              {"resourceId": "fork", "stencil": {"id": "ParallelGateway"}, "properties": {}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 0, "y": 200}, "lowerRight": {"x": 40, "y": 240}}, "outgoing": []},
              {"resourceId": "either", "stencil": {"id": "InclusiveGateway"}, "properties": {}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 100, "y": 200}, "lowerRight": {"x": 140, "y": 240}}, "outgoing": []},
              {"resourceId": "wait", "stencil": {"id": "EventbasedGateway"}, "properties": {}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 200, "y": 200}, "lowerRight": {"x": 240, "y": 240}}, "outgoing": []},
              {"resourceId": "done", "stencil": {"id": "EndNoneEvent"}, "properties": {}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 300, "y": 0}, "lowerRight": {"x": 328, "y": 28}}, "outgoing": []},
              {"resourceId": "stop", "stencil": {"id": "EndTerminateEvent"}, "properties": {"terminateall": true}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 300, "y": 100}, "lowerRight": {"x": 328, "y": 128}}, "outgoing": []},
              {"resourceId": "fail", "stencil": {"id": "EndErrorEvent"}, "properties": {"errorcode": "E42"}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 300, "y": 200}, "lowerRight": {"x": 328, "y": 228}}, "outgoing": []},
              {"resourceId": "call", "stencil": {"id": "CallActivity"}, "properties": {"process_entry": {"key": "subOrder"}}, "childShapes": [],
               "bounds": {"upperLeft": {"x": 400, "y": 0}, "lowerRight": {"x": 500, "y": 80}}, "outgoing": []},
              {"resourceId": "sub", "stencil": {"id": "ExpandedSubProcess"}, "properties": {}, "outgoing": [],
               "bounds": {"upperLeft": {"x": 400, "y": 100}, "lowerRight": {"x": 600, "y": 200}},
               "childShapes": [{"resourceId": "subEnd", "stencil": {"id": "EndNoneEvent"}, "properties": {}, "childShapes": [], "outgoing": [],
                 "bounds": {"upperLeft": {"x": 20, "y": 20}, "lowerRight": {"x": 48, "y": 48}}}]},
              {"resourceId": "onError", "stencil": {"id": "EventSubProcess"}, "properties": {}, "outgoing": [],
               "bounds": {"upperLeft": {"x": 400, "y": 300}, "lowerRight": {"x": 600, "y": 400}},
               "childShapes": [{"resourceId": "caught", "stencil": {"id": "StartErrorEvent"}, "properties": {"errorcode": "E42"}, "childShapes": [],
                 "outgoing": [], "bounds": {"upperLeft": {"x": 20, "y": 20}, "lowerRight": {"x": 50, "y": 50}}}]},
              {"resourceId": "toScript", "stencil": {"id": "SequenceFlow"}, "source": "decide", "target": "script", "properties": {"defaultflow": true},
               "sourcePosition": {"x": 40, "y": 20}, "targetPosition": {"x": 100, "y": 40}, "bendPoints": []},
              {"resourceId": "toRule", "stencil": {"id": "SequenceFlow"}, "source": "decide", "target": "rule", "properties": {"conditionexpression": "${big}"},
               "sourcePosition": {"x": 20, "y": 40}, "targetPosition": {"x": 100, "y": 140}, "bendPoints": []}
             ]}""";

    @Test
    void convertsEditorJsonToBpmnXmlAndBack() throws Exception {
        BpmnJsonConverter converter = new BpmnJsonConverter();
        // The context has no palette, base model or third argument.
        BpmnModel bpmnModel = converter.convertToBpmnModel(new ObjectMapper().readTree(MODEL_JSON),
                new BaseModelConversionContext(null, (BaseModel) null, null));

        Process process = bpmnModel.getMainProcess();
        assertThat(process.getId()).isEqualTo("orderProcess");
        assertThat(((StartEvent) process.getFlowElement("start")).isInterrupting()).isTrue();
        UserTask review = (UserTask) process.getFlowElement("review");
        assertThat(review.getAssignee()).isEqualTo("kermit");
        // The default flag is set on flow2, but the model keeps it on the source element. Because
        // flow2 goes from review to archive, review's default flow is "flow2".
        assertThat(review.getDefaultFlow()).isEqualTo("flow2");
        ServiceTask archive = (ServiceTask) process.getFlowElement("archive");
        // A "delegateexpression" property sets both the implementation type and the implementation
        // value of the service task.
        assertThat(archive.getImplementationType()).isEqualTo("delegateExpression");
        assertThat(archive.getImplementation()).isEqualTo("${archiveService}");
        SequenceFlow flow1 = (SequenceFlow) process.getFlowElement("flow1");
        assertThat(flow1.getSourceRef()).isEqualTo("start");
        assertThat(flow1.getTargetRef()).isEqualTo("review");
        // Width comes from the bounds: lowerRight.x 280 minus upperLeft.x 180 gives 100.
        assertThat(bpmnModel.getGraphicInfo("review").getWidth()).isEqualTo(100);
        // With no bend points, the waypoints are just sourcePosition (280,115) and targetPosition
        // (330,115), which gives two entries.
        assertThat(bpmnModel.getFlowLocationGraphicInfo("flow2")).hasSize(2);

        BpmnXMLConverter xmlConverter = new BpmnXMLConverter();
        byte[] xml = xmlConverter.convertToXML(bpmnModel);
        BpmnModel parsedModel = xmlConverter.convertToBpmnModel(() -> new ByteArrayInputStream(xml), false, false);
        // The JSON side is converted with a context that has no palette.
        ObjectNode json = converter.convertToJson(parsedModel, new BaseJsonConversionContext(null));

        assertThat(json.path("properties").path("process_id").asText()).isEqualTo("orderProcess");
        Map<String, JsonNode> shapes = new HashMap<>();
        // Shapes are keyed by resourceId so the checks do not depend on their order in the output
        // array.
        json.path("childShapes").forEach(shape -> shapes.put(shape.path("resourceId").asText(), shape));
        // containsOnlyKeys fails if the round trip added shapes or lost any.
        assertThat(shapes).containsOnlyKeys("start", "review", "archive", "flow1", "flow2");
        assertThat(shapes.get("start").path("stencil").path("id").asText()).isEqualTo("StartNoneEvent");
        assertThat(shapes.get("start").path("outgoing").path(0).path("resourceId").asText()).isEqualTo("flow1");
        // The stencil id "FormTask" survives the XML round trip even though the element is a plain
        // UserTask in BPMN. The custom "reviewnote" property checked below survives as well.
        assertThat(shapes.get("review").path("stencil").path("id").asText()).isEqualTo("FormTask");
        assertThat(shapes.get("review").path("properties").path("assignee").asText()).isEqualTo("kermit");
        assertThat(shapes.get("review").path("properties").path("reviewnote").asText()).isEqualTo("check twice");
        // 280 is upperLeft.x 180 plus the width of 100 rebuilt from the XML diagram info.
        assertThat(shapes.get("review").path("bounds").path("lowerRight").path("x").asDouble()).isEqualTo(280);
        assertThat(shapes.get("archive").path("stencil").path("id").asText()).isEqualTo("ServiceTask");
        assertThat(shapes.get("archive").path("properties").path("delegateexpression").asText()).isEqualTo("${archiveService}");
        assertThat(shapes.get("flow2").path("source").asText()).isEqualTo("review");
        assertThat(shapes.get("flow2").path("target").asText()).isEqualTo("archive");
        // The default-flow flag is rebuilt on the flow from its source element's default flow,
        // which is the reverse of the mapping checked at 165.
        assertThat(shapes.get("flow2").path("properties").path("defaultflow").asBoolean()).isTrue();
    }

    @Test
    void keepsEndEventsGatewaysTasksAndSubProcessesThroughBpmnXml() throws Exception {
        BpmnJsonConverter converter = new BpmnJsonConverter();
        BpmnModel bpmnModel = converter.convertToBpmnModel(new ObjectMapper().readTree(FLOW_ELEMENTS_JSON),
                new BaseModelConversionContext(null, (BaseModel) null, null));
        BpmnXMLConverter xmlConverter = new BpmnXMLConverter();
        byte[] xml = xmlConverter.convertToXML(bpmnModel);
        BpmnModel parsedModel = xmlConverter.convertToBpmnModel(() -> new ByteArrayInputStream(xml), false, false);
        // These two checks run on the parsed XML model, before any conversion back to JSON.
        assertThat(((ExclusiveGateway) parsedModel.getFlowElement("decide")).getDefaultFlow()).isEqualTo("toScript");
        // The call activity's process_entry.key becomes its called element.
        assertThat(((CallActivity) parsedModel.getFlowElement("call")).getCalledElement()).isEqualTo("subOrder");

        ObjectNode json = converter.convertToJson(parsedModel, new BaseJsonConversionContext(null));
        Map<String, JsonNode> shapes = new HashMap<>();
        json.path("childShapes").forEach(shape -> shapes.put(shape.path("resourceId").asText(), shape));
        Map<String, String> stencils = new HashMap<>();
        shapes.forEach((id, shape) -> stencils.put(id, shape.path("stencil").path("id").asText()));
        // Two stencil ids do not come back as written: "Exclusive_Databased_Gateway" returns as
        // "ExclusiveGateway" and "EventbasedGateway" as "EventGateway". containsOnly also shows
        // that subEnd and caught are absent from the top level.
        assertThat(stencils).containsOnly(entry("decide", "ExclusiveGateway"), entry("script", "ScriptTask"),
                entry("rule", "BusinessRuleTask"), entry("fork", "ParallelGateway"), entry("either", "InclusiveGateway"),
                entry("wait", "EventGateway"), entry("done", "EndNoneEvent"), entry("stop", "EndTerminateEvent"),
                entry("fail", "EndErrorEvent"), entry("call", "CallActivity"), entry("sub", "ExpandedSubProcess"),
                entry("onError", "EventSubProcess"), entry("toScript", "SequenceFlow"), entry("toRule", "SequenceFlow"));
        assertThat(shapes.get("toScript").path("properties").path("defaultflow").asBoolean()).isTrue();
        // A flow that is not the default gets no "defaultflow" key at all, rather than a false
        // value.
        assertThat(shapes.get("toRule").path("properties").has("defaultflow")).isFalse();
        assertThat(shapes.get("decide").path("outgoing")).hasSize(2);
        assertThat(shapes.get("script").path("properties").path("scriptformat").asText()).isEqualTo("groovy");
        assertThat(shapes.get("script").path("properties").path("script").asText()).isEqualTo("x = 1");
        assertThat(shapes.get("rule").path("properties").path("resultvariable").asText()).isEqualTo("decision");
        assertThat(shapes.get("stop").path("properties").path("terminateall").asBoolean()).isTrue();
        assertThat(shapes.get("fail").path("properties").path("errorcode").asText()).isEqualTo("E42");
        assertThat(shapes.get("call").path("properties").path("process_entry").path("key").asText()).isEqualTo("subOrder");
        // Children of the expanded sub-process and the event sub-process are found under their
        // parent's childShapes.
        assertThat(shapes.get("sub").path("childShapes").path(0).path("resourceId").asText()).isEqualTo("subEnd");
        assertThat(shapes.get("sub").path("childShapes").path(0).path("stencil").path("id").asText()).isEqualTo("EndNoneEvent");
        assertThat(shapes.get("onError").path("childShapes").path(0).path("resourceId").asText()).isEqualTo("caught");
        assertThat(shapes.get("onError").path("childShapes").path(0).path("stencil").path("id").asText()).isEqualTo("StartErrorEvent");
    }

    @Test
    void dropsFlowWithoutTarget() throws Exception {
        ObjectNode modelNode = (ObjectNode) new ObjectMapper().readTree(MODEL_JSON);
        // The appended flow has a source but no target, properties or positions.
        modelNode.withArray("childShapes").addObject().put("resourceId", "dangling").put("source", "archive")
                .set("stencil", new ObjectMapper().createObjectNode().put("id", "SequenceFlow"));

        BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(modelNode, new BaseModelConversionContext(null, (BaseModel) null, null));

        // The rest of the model is still converted, and the flow without a target is left out
        // instead of aborting the conversion.
        assertThat(bpmnModel.getMainProcess().getFlowElement("flow2")).isNotNull();
        assertThat(bpmnModel.getMainProcess().getFlowElement("dangling")).isNull();
    }

    @Test
    void writesScopedTargetVariableOnceInCondition() throws Exception {
        ObjectNode modelNode = (ObjectNode) new ObjectMapper().readTree(MODEL_JSON);
        // Child shape index 4 is flow2 (start, review, archive, flow1, flow2). Its properties
        // object is edited in place.
        ObjectNode flowProperties = (ObjectNode) modelNode.path("childShapes").path(4).path("properties");
        // A structured condition with one comparison. The target variable carries scope "root",
        // while the source has no scope.
        flowProperties.set("conditionexpression", new ObjectMapper().readTree("""
                {"match": "all", "children": [{"sourceValue": {"variableType": "variable", "name": "amount"}, "operator": "greaterThan",
                  "targetValue": {"variableType": "variable", "name": "limit", "scope": "root"}}]}"""));

        BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(modelNode, new BaseModelConversionContext(null, (BaseModel) null, null));

        // The operator becomes the function name under "vars:". The source appears as the plain
        // name, and the target appears as "root.limit" with the scope prefix written once.
        assertThat(((SequenceFlow) bpmnModel.getMainProcess().getFlowElement("flow2")).getConditionExpression())
                .isEqualTo("${vars:greaterThan(amount, root.limit)}");
    }

    @Test
    void keepsJsonArrayInitVariableAsTextWhenConvertingToJson() throws Exception {
        // The &quot; entities decode to quotes, so the mapping value is the text ["red","green"].
        // The design:stencilid element gives the service task the VariableActivity stencil.
        String xml = """
                <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:flowable="http://flowable.org/bpmn"
                    xmlns:design="http://flowable.org/design" targetNamespace="test">
                  <process id="initProcess">
                    <serviceTask id="init" flowable:delegateExpression="${initVariablesService}">
                      <extensionElements>
                        <design:stencilid><![CDATA[VariableActivity]]></design:stencilid>
                        <flowable:variableMapping name="colors" valueType="jsonArray" value="[&quot;red&quot;,&quot;green&quot;]"/>
                      </extensionElements>
                    </serviceTask>
                  </process>
                </definitions>""";
        BpmnModel bpmnModel = new BpmnXMLConverter().convertToBpmnModel(() -> new ByteArrayInputStream(xml.getBytes()), false, false);

        ObjectNode json = new BpmnJsonConverter().convertToJson(bpmnModel, new BaseJsonConversionContext(null));

        // The first child shape is the init task. Its mappings appear under initvariablemap.items.
        JsonNode item = json.path("childShapes").path(0).path("properties").path("initvariablemap").path("items").path(0);
        // The value stays a JSON string holding the array text, not a parsed array node.
        assertThat(item.path("value").asText()).isEqualTo("[\"red\",\"green\"]");
    }
}
