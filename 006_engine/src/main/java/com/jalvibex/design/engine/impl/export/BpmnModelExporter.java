/*
 * Turns stored BPMN editor JSON into BPMN XML and adds it to an export as <key>.bpmn. The JSON is
 * deep copied, its ids are adjusted to the model key, and it is converted using the palette chosen
 * by the palette-based parent. The resulting BpmnModel then gets tags, plus template and
 * shared-workspace definition attributes. One pass records each process's none start event and its
 * initiator, and a second pass uses these to turn $INITIATOR assignees into expressions. A model
 * without JSON yields null bytes and adds no asset.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.editor.language.json.converter.BpmnJsonConverter;
import com.jalvibex.editor.language.json.converter.BpmnJsonConverterUtil;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.bpmn.converter.BpmnXMLConverter;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.EventDefinition;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.bpmn.model.SubProcess;
import org.flowable.bpmn.model.UserTask;

public class BpmnModelExporter extends PaletteBasedModelExporter implements ScopedModelExporter {

    /**
     * Both converters are created once per exporter and reused for every model it exports.
     */
    protected BpmnJsonConverter jsonConverter;
    protected BpmnXMLConverter xmlConverter;

    public BpmnModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);
        jsonConverter = new BpmnJsonConverter();
        xmlConverter = new BpmnXMLConverter();

        // Save element names containing new lines in an extension element
        xmlConverter.getBpmnXmlConverterOptions().setSaveElementNameWithNewLineInExtensionElement(true);
    }

    @Override
    public byte[] getModelBytes(ModelContext modelContext, Context context) {
        // A null model here means the stored model had no JSON, so no XML is produced.
        BpmnModel bpmnModel = getBpmnModel(modelContext, context);
        if (bpmnModel == null) {
            return null;
        }
        byte[] modelBytes = xmlConverter.convertToXML(bpmnModel);
        return modelBytes;
    }

    @Override
    public void exportModelAssets(ModelContext modelContext, Context context) {
        byte[] modelBytes = getModelBytes(modelContext, context);
        if (modelBytes != null) {
            BaseModel model = modelContext.getModel();
            context.addAsset(model.getKey() + ".bpmn", modelBytes);
        }
    }

    protected BpmnModel getBpmnModel(ModelContext modelContext, Context context) {
        JsonNode node = modelContext.getModelJsonNode();
        if (node == null) {
            return null;
        }

        BaseModel model = modelContext.getModel();
        // The copy is edited below, so the stored JSON stays as it was.
        JsonNode editorNode = node.deepCopy();

        // Replace an existing id with the model key and default the process id to the model key
        if (editorNode.get("properties") != null) {
            // For the key invoice, {id: x} becomes {id: invoice, process_id: invoice}, while an
            // existing process_id of p1 stays p1.
            ObjectNode propertiesNode = (ObjectNode) editorNode.get("properties");
            if (propertiesNode.get("id") != null) {
                propertiesNode.put("id", model.getKey());
            }
            if (propertiesNode.get("process_id") == null) {
                propertiesNode.put("process_id", model.getKey());
            }
        }

        // The palette is used for conversion and is also handed to the interceptor.
        PaletteModel paletteModel = getPaletteModel(editorNode, model);
        BpmnModel bpmnModel = jsonConverter.convertToBpmnModel(editorNode, createConversionContext(paletteModel, model, context));
        addModelTags(bpmnModel, modelContext.getTags());

        if (modelContext.isModelTemplate()) {
            createDefinitionAttribute("template", "true", bpmnModel);
        }

        String modelWorkspaceKey = modelContext.getWorkspaceKey();
        String workspaceKey = context.getWorkspaceKey();

        // Applies the same shared-workspace rule as the JSON exporters, expressed as definition
        // attributes instead of extension fields.
        if (!StringUtils.equals(modelWorkspaceKey, workspaceKey)) {
            createDefinitionAttribute("shared-workspace", "true", bpmnModel);

            if (StringUtils.isNotEmpty(modelContext.getAppKey())) {
                createDefinitionAttribute("appKey", modelContext.getAppKey(), bpmnModel);
                if (StringUtils.isNotEmpty(modelContext.getAppName())) {
                    createDefinitionAttribute("appName", modelContext.getAppName(), bpmnModel);
                }
            }
        }

        // Must run before the user task pass, because it fills in the default initiator that the
        // assignee expression reads.
        Map<String, StartEvent> startEventMap = processNoneStartEvents(bpmnModel);

        for (Process process : bpmnModel.getProcesses()) {
            processUserTasks(process.getFlowElements(), process, startEventMap);
        }

        if (configuration.getModelExportInterceptor() != null) {
            BpmnModel interceptedBpmnModel = configuration.getModelExportInterceptor()
                    .interceptBpmnModelExport(bpmnModel, paletteModel, modelContext, context);
            if (interceptedBpmnModel != null) {
                bpmnModel = interceptedBpmnModel;
            }
        }

        return bpmnModel;
    }

    /**
     * Tags go only to the main process, each as its own design extension element. Without a main
     * process the tags are dropped.
     */
    protected void addModelTags(BpmnModel bpmnModel, Collection<String> modelTags) {
        if (modelTags != null) {
            Process mainProcess = bpmnModel.getMainProcess();
            if (mainProcess != null) {
                for (String tag : modelTags) {
                    mainProcess.addExtensionElement(BpmnJsonConverterUtil.createDesignExtensionElement("tag", tag));
                }
            }
        }
    }

    /**
     * Per process, only top-level flow elements are scanned. The first start event without event
     * definitions gets "initiator" as its default initiator and is recorded by process id. The
     * break stops at that first one.
     */
    protected Map<String, StartEvent> processNoneStartEvents(BpmnModel bpmnModel) {

        Map<String, StartEvent> startEventMap = new HashMap<>();

        for (Process process : bpmnModel.getProcesses()) {
            for (FlowElement flowElement : process.getFlowElements()) {
                if (flowElement instanceof StartEvent startEvent) {
                    List<EventDefinition> eventDefinitions = startEvent.getEventDefinitions();
                    if (eventDefinitions == null || eventDefinitions.isEmpty()) {

                        // An initiator that is already set keeps its name, so the assignee
                        // expression follows that name.
                        if (StringUtils.isEmpty(startEvent.getInitiator())) {
                            startEvent.setInitiator("initiator");
                        }

                        // Keyed by process id so that processUserTasks can find the start event of
                        // the process that owns a task.
                        startEventMap.put(process.getId(), startEvent);
                        break;
                    }
                }
            }
        }
        return startEventMap;
    }

    /**
     * Recurses into subprocesses but always looks up the top-level process id. With the initiator
     * starter, a $INITIATOR assignee becomes ${starter}; without a recorded none start event it
     * stays $INITIATOR.
     */
    protected void processUserTasks(Collection<FlowElement> flowElements, Process process, Map<String, StartEvent> startEventMap) {
        for (FlowElement flowElement : flowElements) {
            if (flowElement instanceof UserTask userTask) {
                if ("$INITIATOR".equals(userTask.getAssignee())) {
                    if (startEventMap.get(process.getId()) != null) {
                        userTask.setAssignee("${" + startEventMap.get(process.getId()).getInitiator() + "}");
                    }
                }
                
            } else if (flowElement instanceof SubProcess) {
                processUserTasks(((SubProcess) flowElement).getFlowElements(), process, startEventMap);
            }
        }
    }

    /**
     * Each name maps to a single attribute in the design namespace, so calling this twice with the
     * same name replaces the earlier value.
     */
    protected void createDefinitionAttribute(String name, String value, BpmnModel bpmnModel) {
        ExtensionAttribute attribute = new ExtensionAttribute(name, value);
        attribute.setNamespace("http://flowable.org/design");
        bpmnModel.getDefinitionsAttributes().put(name, Collections.singletonList(attribute));
    }
}
