/*
 * Exports a template model as a set of assets rather than one file. The stored JSON is wrapped
 * with name and key, converted to a TemplateModel, and each variation that points to a stored
 * resource file gets that file and its metadata exported, with its reference rewritten to the
 * exported name. The edited model is then converted to deployable JSON, written as a ".tpl" asset,
 * plus a ".tplvariation" asset when variation JSON exists. Interceptors may replace either JSON
 * before it is written.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.workmodel.converter.TemplateModelConversion;
import com.jalvibex.workmodel.converter.TemplateModelConverter;
import com.jalvibex.workmodel.model.TemplateModel;
import com.jalvibex.workmodel.model.TemplateModelUtil;
import com.jalvibex.workmodel.model.TemplateVariationModel;

import org.apache.commons.lang3.StringUtils;

public class TemplateModelExporter extends BaseWorkModelExporter {

    protected TemplateModelConverter templateModelConverter = new TemplateModelConverter();

    public TemplateModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public byte[] getModelBytes(ModelContext modelContext, Context context) {
        // Callers must use exportModelAssets; this method throws on every call.
        throw new UnsupportedOperationException("Template models do not have a single export");
    }

    @Override
    public void exportModelAssets(ModelContext modelContext, Context context) {
        BaseModel model = modelContext.getModel();
        String modelKey = model.getKey();

        ObjectMapper objectMapper = configuration.getObjectMapper();
        ObjectNode templateModelJson = TemplateModelUtil.createModelObjectNode(objectMapper, model.getName(), modelKey,
                modelContext.getModelJsonNode());

        // The model's last-updated time is handed to the converter along with the wrapped JSON.
        TemplateModel templateModel = templateModelConverter.convertToTemplateModel(templateModelJson, model.getLastUpdated());

        for (TemplateVariationModel variationModel : templateModel.getVariations()) {
            // Only references starting with "template-file:" point to stored resources; other
            // variations pass through unchanged.
            if (variationModel.getVariationContentResource() != null && variationModel.getVariationContentResource().startsWith("template-file:")) {
                // replace removes every occurrence of the marker, so "template-file:abc" becomes
                // the resource id "abc".
                String templateResourceId = variationModel.getVariationContentResource().replace("template-file:", "");

                ModelResourceEntity templateResource = configuration.getEntityManagers()
                        .getModelResourceEntityManager().findById(templateResourceId);

                // If no resource has that id, the reference is left as it was and no file assets
                // are written for this variation.
                if (templateResource != null) {
                    // For model key "invoice" and variation key "de" the export name is
                    // "template-invoice-de"; an empty variation key gives "template-invoice".
                    StringBuilder sb = new StringBuilder("template-" + modelKey);
                    if (StringUtils.isNotEmpty(variationModel.getVariationKey())) {
                        sb.append('-').append(variationModel.getVariationKey());
                    }
                    
                    String templateResourceExportName = sb.toString();
                    
                    // The reference is rewritten before convertToDeployableJson below, so the
                    // deployable JSON names the exported asset instead of the internal resource
                    // id.
                    variationModel.setVariationContentResource("template-file:" + templateResourceExportName);
                    
                    context.addAsset(templateResourceExportName + ".tplfile",
                            templateResource.getResourceBytes());
                    // The metadata carries the export name as its id, linking it to the ".tplfile"
                    // asset written just above.
                    context.addAsset(templateResourceExportName +  ".tplfile-metadata", 
                            jsonAsBytes(createTemplateFileMetaDataJson(templateResource, templateResourceExportName)));
                }
            }
        }

        TemplateModelConversion templateModelConversion = templateModelConverter.convertToDeployableJson(templateModel);

        ObjectNode templateNode = templateModelConversion.getTemplateModelJson();
        // The description is set after conversion; a null description is written as JSON null.
        templateNode.put("description", model.getDescription());
        
        addModelTemplateAsExtension(templateNode, modelContext);
        addWorkspaceInfoAsExtension(templateNode, modelContext, context);
        addTagsAsExtension(templateNode, modelContext.getTags());
        
        if (configuration.getModelExportInterceptor() != null) {
            ObjectNode interceptedTemplateNode = configuration.getModelExportInterceptor().interceptTemplateModelExport(
                    templateNode, modelContext, context);
            if (interceptedTemplateNode != null) {
                templateNode = interceptedTemplateNode;
            }
        }
        
        context.addAsset("template-" + modelKey + ".tpl", jsonAsBytes(templateNode));
        // The variation asset is written only when conversion produced a non-empty array; the
        // interceptor may swap in a replacement array first.
        if (templateModelConversion.getTemplateVariationModelsJson() != null && !templateModelConversion.getTemplateVariationModelsJson().isEmpty()) {
            if (configuration.getModelExportInterceptor() != null) {
                ArrayNode interceptedTemplateVariationModelArray = configuration.getModelExportInterceptor()
                        .interceptTemplateVariationModelsExport(templateModelConversion.getTemplateVariationModelsJson(), modelContext, context);
                if (interceptedTemplateVariationModelArray != null) {
                    templateModelConversion.setTemplateVariationModelsJson(interceptedTemplateVariationModelArray);
                }
            }
            context.addAsset("template-" + modelKey + ".tplvariation",
                    jsonAsBytes(templateModelConversion.getTemplateVariationModelsJson()));
        }
    }

    /**
     * Builds the metadata written next to an exported template file; id is the export name passed
     * in, not the resource entity's id.
     */
    protected ObjectNode createTemplateFileMetaDataJson(ModelResource modelResource, String id) {
        ObjectNode templateFileMetaDataJsonNode = configuration.getObjectMapper().createObjectNode();
        templateFileMetaDataJsonNode.put("id", id);
        templateFileMetaDataJsonNode.put("name", modelResource.getName());
        templateFileMetaDataJsonNode.put("type", modelResource.getType());
        templateFileMetaDataJsonNode.put("resourceType", modelResource.getResourceType());
        return templateFileMetaDataJsonNode;
    }

}
