/*
 * Builds the field list of a data object model and, when asked, of every data object it reaches
 * through DATA-OBJECT fields. A breadth-first queue starts with the requested model. Each polled
 * model gets its fields either from a referenced data dictionary type or from its own
 * "fieldMappings" array. handleDataObjectRelations collects the keys of not-yet-seen related
 * models, and a model query loads them into the queue. The requested model's fields go to the
 * response's top level, while every other processed model is stored by key in an insertion-ordered
 * map of related objects.
 */
package com.jalvibex.design.rest.service.api.model.dataobject;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.util.DataObjectModelUtil;
import com.jalvibex.design.engine.impl.util.FieldMapping;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class DataObjectModelResourceServiceImpl extends BaseModelResource implements DataObjectModelResourceService {

    public DataObjectModelResourceServiceImpl(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
        ModelService modelService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
    }

    /**
     * With includeRelatedData false, the key set stays null and nothing is queued, so the loop
     * runs once and only the root's fields are filled in.
     */
    @Override
    public DataObjectFieldInfoResponse getDataObjectFields(Workspace workspace, Model app, Model dataObjectModel, boolean includeRelatedData) {

        JsonNode dataObjectModelJson = dataObjectModel.getModelJsonNode();

        DataObjectFieldInfoResponse fieldInfoResponse = new DataObjectFieldInfoResponse();
        // A root model without JSON yields an empty response with neither fields nor related
        // objects.
        if (dataObjectModelJson == null) {
            return fieldInfoResponse;
        }

        // Example: root A has a DATA-OBJECT field to B, and B has fields to A and C. The passes
        // run A (queues B), then B (A is dropped, C is queued), then C. The result is A's fields
        // on top and related entries B and C.
        Queue<Model> modelsToProcess = new LinkedList<>();
        modelsToProcess.add(dataObjectModel);
        // Insertion-ordered, so related objects appear in the order they were processed; this map
        // is also the "already processed" set checked by handleDataObjectRelations.
        Map<String, DataObjectFieldInfoResponse.RelatedDataObjectInfo> relatedDataObjects = new LinkedHashMap<>();
        while (!modelsToProcess.isEmpty()) {

            Model model = modelsToProcess.poll();
            JsonNode modelNode = model.getModelJsonNode();
            // A related model without JSON becomes a MissingNode, so the path lookups below return
            // null texts and an empty field iteration; the model ends up with an empty field list
            // instead of failing.
            if (modelNode == null) {
                modelNode = MissingNode.getInstance();
            }

            // A new set for each model, so duplicate references within one model collapse into a
            // single key before the query.
            Collection<String> additionalDataObjectKeys = includeRelatedData ? new HashSet<>() : null;

            String dataDictionaryModelKey = modelNode.path("referencedDataDictionaryModelKey").asText(null);
            String dataDictionaryTypeName = modelNode.path("dataDictionaryTypeName").asText(null);

            Collection<FieldMapping> fields;
            // The dictionary path is used only when both the dictionary key and the type name are
            // non-empty; otherwise the model's own fieldMappings are read.
            if (StringUtils.isNotEmpty(dataDictionaryModelKey) && StringUtils.isNotEmpty(dataDictionaryTypeName)) {
                Model referencedDataDictionaryModel = getModelInWorkspace(workspace, ModelType.dataDictionary, dataDictionaryModelKey, true, false);
                fields = DataObjectModelUtil.computeEffectiveFieldsWithDataDictionary(modelNode, dataDictionaryTypeName,
                    referencedDataDictionaryModel, false);

                if (includeRelatedData) {

                    // Check if any of the fields are related to other objects. That's important to know
                    // in order to retrieve those and download them too as part of the call.

                    for (FieldMapping fieldMapping : fields) {
                        handleDataObjectRelations(relatedDataObjects, additionalDataObjectKeys::add, fieldMapping);
                    }

                }

            } else {
                fields = new ArrayList<>();
                for (JsonNode fieldMappingNode : modelNode.path("fieldMappings")) {
                    FieldMapping fieldMapping = DataObjectModelUtil.fromDataObjectFieldMapping(fieldMappingNode);
                    fields.add(fieldMapping);

                    if (includeRelatedData) {
                        handleDataObjectRelations(relatedDataObjects, additionalDataObjectKeys::add, fieldMapping);
                    }

                }
            }

            // The root's key is removed so a related model pointing back to the root does not
            // queue the root again.
            if (additionalDataObjectKeys != null) {
                additionalDataObjectKeys.remove(dataObjectModel.getKey());
            }
            // Only one query per processed model, restricted to data object models and widened to
            // shared and system workspace models; an empty key set skips the query.
            if (additionalDataObjectKeys != null && !additionalDataObjectKeys.isEmpty()) {
                List<Model> additionalDataObjectModels = createModelQuery(workspace, true, false)
                    .keys(additionalDataObjectKeys)
                    .modelType(ModelType.dataObject)
                    .includeSharedWorkspaceModels()
                    .includeSystemWorkspaceModels()
                    .list();
                modelsToProcess.addAll(additionalDataObjectModels);
            }

            // Root identity is decided by equals against the requested model, not by key.
            if (dataObjectModel.equals(model)) {
                // The current model is the one we're interested in.
                fieldInfoResponse.setFields(fields);

            } else {
                // Keyed by model key, so a model processed twice keeps only its last entry.
                DataObjectFieldInfoResponse.RelatedDataObjectInfo relatedDataObjectInfo = new DataObjectFieldInfoResponse.RelatedDataObjectInfo();
                relatedDataObjectInfo.setKey(model.getKey());
                relatedDataObjectInfo.setName(model.getName());
                relatedDataObjectInfo.setFields(fields);
                relatedDataObjects.put(model.getKey(), relatedDataObjectInfo);
            }

        }

        // Left unset when nothing related was found, rather than set to an empty map.
        if (!relatedDataObjects.isEmpty()) {
            fieldInfoResponse.setRelatedDataObjects(relatedDataObjects);
        }

        return fieldInfoResponse;

    }

    /**
     * Reports a field's target data object key to the consumer only when the field type is
     * "DATA-OBJECT", the key is non-empty and that key is not yet in the processed map.
     */
    protected void handleDataObjectRelations(Map<String, DataObjectFieldInfoResponse.RelatedDataObjectInfo> relatedDataObjects,
        Consumer<String> additionalDataObjectKeys, FieldMapping fieldMapping) {
        if ("DATA-OBJECT".equals(fieldMapping.getType())) {
            String fieldMappingDataObjectModelKey = fieldMapping.getDataObjectModelKey();
            if (StringUtils.isNotEmpty(fieldMappingDataObjectModelKey) && !relatedDataObjects.containsKey(fieldMappingDataObjectModelKey)) {
                additionalDataObjectKeys.accept(fieldMappingDataObjectModelKey);
            }
        }
    }
}
