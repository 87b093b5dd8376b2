/*
 * Base for exporters whose model is a package. A subclass supplies the package definition JSON,
 * and this class turns it into bytes and stores it under the model key plus the given suffix.
 * Helpers let a subclass add two things under extension.design: the child models that the export
 * context contains, and the metadata of the package's document resources. Each document resource's
 * bytes are stored as a separate asset.
 */
package com.jalvibex.design.engine.impl.export;

import static com.jalvibex.design.engine.impl.export.ModelExportConstants.MODEL_RESOURCE_FILE_SUFFIX;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.ModelRelation;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class PackageScopedModelExporter extends BaseWorkModelExporter {
    
    /**
     * Appended to the model key to name the exported package asset; for example, key "crm" with
     * ".app" gives "crm.app".
     */
    protected final String modelSuffix;
    
    public PackageScopedModelExporter(DesignEngineConfiguration configuration, String modelSuffix) {
        super(configuration);
        this.modelSuffix = modelSuffix;
    }

    @Override
    public byte[] getModelBytes(ModelContext modelContext, Context context) {
        return jsonAsBytes(getPackageDefinitionJson(modelContext, context));
    }

    @Override
    public void exportModelAssets(ModelContext modelContext, Context context) {
        BaseModel model = modelContext.getModel();
        byte[] modelBytes = getModelBytes(modelContext, context);
        context.addAsset(model.getKey() + modelSuffix, modelBytes);
    }

    protected abstract JsonNode getPackageDefinitionJson(ModelContext modelContext, Context context);

    /**
     * Lists relations whose parent is this package and records only the children that the export
     * context holds.
     */
    protected void addChildRelations(Context context, BaseModel packageModel, ObjectNode packageDefinitionNode) {
        List<ModelRelation> childRelations = configuration.getModelService().createModelRelationQuery()
                .parentModelId(packageModel.getId())
                .list();
        
        if (!childRelations.isEmpty()) {
            ArrayNode childModelsArray = null;
            for (ModelRelation relation : childRelations) {
                ModelType childModelType = relation.getModelType();
                if (!context.hasModel(relation.getModelKey(), childModelType)) {
                    continue;
                }
                
                // The extension.design.childModels array is created on the first child the context
                // holds, so nothing is added when none match; withObjectProperty reuses objects
                // that already exist.
                if (childModelsArray == null) {
                    childModelsArray = packageDefinitionNode
                            .withObjectProperty("extension")
                            .withObjectProperty("design").
                                    withArrayProperty("childModels");
                }
                
                // Page children still cause the array to be created but get no entry, so a package
                // whose only included children are pages ends up with an empty childModels array.
                if (childModelType != ModelType.page) {
                    childModelsArray.addObject().put("key", relation.getModelKey()).put("type", childModelType.name());
                }
            }
        }
    }

    protected void addPackageDocumentModelResources(ModelContext modelContext, Context context, ObjectNode packageDefinitionNode) {
        // Resources are skipped entirely unless the model context asks for them.
        if (!modelContext.isIncludeModelResources()) {
            return;
        }
        
        List<ModelResource> modelResourceList = getPackageDocumentModelResources(modelContext);
        
        if (!modelResourceList.isEmpty()) {
            ObjectNode designExtensionNode = packageDefinitionNode.withObjectProperty("extension").withObjectProperty("design");
            // putArray replaces any existing modelResources array on the design extension.
            ArrayNode modelResourcesMetaNode = designExtensionNode.putArray("modelResources");
            for (ModelResource modelResource : modelResourceList) {
                addPackageDocumentMetaInfoAsExtension(modelResourcesMetaNode, modelResource);
                // Resource bytes are stored under the resource id, e.g. "r1.modelResource", while
                // the metadata stays in the package JSON.
                context.addAsset(modelResource.getId() + MODEL_RESOURCE_FILE_SUFFIX, modelResource.getResourceBytes());
            }
        }
    }

    protected void addPackageDocumentMetaInfoAsExtension(ArrayNode modelResourceMetaNode, ModelResource modelResource) {
        ObjectNode modelResourceJsonNode = modelResourceMetaNode.addObject();
        modelResourceJsonNode.put("id", modelResource.getId());
        modelResourceJsonNode.put("name", modelResource.getName());
        modelResourceJsonNode.put("type", modelResource.getType());
        modelResourceJsonNode.put("resourceType", modelResource.getResourceType());
        // Creation time is written for every resource as an ISO-8601 instant, so it must be
        // non-null; creator, updater and update time are left out when empty or null.
        modelResourceJsonNode.put("creationTime", modelResource.getCreationTime().toInstant().toString());
        if (StringUtils.isNotEmpty(modelResource.getCreatorId())) {
            modelResourceJsonNode.put("creatorId", modelResource.getCreatorId());
        }

        if (StringUtils.isNotEmpty(modelResource.getUpdaterId())) {
            modelResourceJsonNode.put("updaterId", modelResource.getUpdaterId());
        }

        if (modelResource.getUpdateTime() != null) {
            modelResourceJsonNode.put("updateTime", modelResource.getUpdateTime().toInstant().toString());
        }
    }

    protected List<ModelResource> getPackageDocumentModelResources(ModelContext modelContext) {
        return configuration.getPackageDocumentService().createDocumentResourceQuery(modelContext.getModel().getId())
                .includeBytes()
                .list();
    }

}
