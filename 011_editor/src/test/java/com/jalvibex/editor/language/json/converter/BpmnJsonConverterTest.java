package com.jalvibex.editor.language.json.converter;

import static org.assertj.core.api.Assertions.assertThat;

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
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.UserTask;
import org.junit.jupiter.api.Test;

class BpmnJsonConverterTest {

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

    @Test
    void convertsEditorJsonToBpmnXmlAndBack() throws Exception {
        BpmnJsonConverter converter = new BpmnJsonConverter();
        BpmnModel bpmnModel = converter.convertToBpmnModel(new ObjectMapper().readTree(MODEL_JSON),
                new BaseModelConversionContext(null, (BaseModel) null, null));

        Process process = bpmnModel.getMainProcess();
        assertThat(process.getId()).isEqualTo("orderProcess");
        assertThat(((StartEvent) process.getFlowElement("start")).isInterrupting()).isTrue();
        UserTask review = (UserTask) process.getFlowElement("review");
        assertThat(review.getAssignee()).isEqualTo("kermit");
        assertThat(review.getDefaultFlow()).isEqualTo("flow2");
        ServiceTask archive = (ServiceTask) process.getFlowElement("archive");
        assertThat(archive.getImplementationType()).isEqualTo("delegateExpression");
        assertThat(archive.getImplementation()).isEqualTo("${archiveService}");
        SequenceFlow flow1 = (SequenceFlow) process.getFlowElement("flow1");
        assertThat(flow1.getSourceRef()).isEqualTo("start");
        assertThat(flow1.getTargetRef()).isEqualTo("review");
        assertThat(bpmnModel.getGraphicInfo("review").getWidth()).isEqualTo(100);
        assertThat(bpmnModel.getFlowLocationGraphicInfo("flow2")).hasSize(2);

        BpmnXMLConverter xmlConverter = new BpmnXMLConverter();
        byte[] xml = xmlConverter.convertToXML(bpmnModel);
        BpmnModel parsedModel = xmlConverter.convertToBpmnModel(() -> new ByteArrayInputStream(xml), false, false);
        ObjectNode json = converter.convertToJson(parsedModel, new BaseJsonConversionContext(null));

        assertThat(json.path("properties").path("process_id").asText()).isEqualTo("orderProcess");
        Map<String, JsonNode> shapes = new HashMap<>();
        json.path("childShapes").forEach(shape -> shapes.put(shape.path("resourceId").asText(), shape));
        assertThat(shapes).containsOnlyKeys("start", "review", "archive", "flow1", "flow2");
        assertThat(shapes.get("start").path("stencil").path("id").asText()).isEqualTo("StartNoneEvent");
        assertThat(shapes.get("start").path("outgoing").path(0).path("resourceId").asText()).isEqualTo("flow1");
        assertThat(shapes.get("review").path("stencil").path("id").asText()).isEqualTo("FormTask");
        assertThat(shapes.get("review").path("properties").path("assignee").asText()).isEqualTo("kermit");
        assertThat(shapes.get("review").path("properties").path("reviewnote").asText()).isEqualTo("check twice");
        assertThat(shapes.get("review").path("bounds").path("lowerRight").path("x").asDouble()).isEqualTo(280);
        assertThat(shapes.get("archive").path("stencil").path("id").asText()).isEqualTo("ServiceTask");
        assertThat(shapes.get("archive").path("properties").path("delegateexpression").asText()).isEqualTo("${archiveService}");
        assertThat(shapes.get("flow2").path("source").asText()).isEqualTo("review");
        assertThat(shapes.get("flow2").path("target").asText()).isEqualTo("archive");
        assertThat(shapes.get("flow2").path("properties").path("defaultflow").asBoolean()).isTrue();
    }
}
