/*
 * Supplies the fieldMappings value for FreeMarker new-model templates when the related model is a
 * data object with JSON content. Mappings computed against the referenced data dictionary take
 * precedence. They need both the dictionary model key and type name, and a dictionary model found
 * in the related model's workspace. Otherwise the related model's own fieldMappings node is used,
 * and if neither exists the key maps to null. For any other related model the returned map is
 * empty.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.util.DataObjectModelUtil;
import com.jalvibex.design.engine.impl.util.FieldMapping;
import com.jalvibex.design.engine.impl.util.ModelUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FreemarkerFormAdditionalDataProvider implements FreemarkerModelContentCreator.AdditionalDataProvider
{

    protected final DesignEngineConfiguration designEngineConfiguration;

    public FreemarkerFormAdditionalDataProvider(DesignEngineConfiguration designEngineConfiguration)
    {
        this.designEngineConfiguration = designEngineConfiguration;
    }

    @Override
    public Map<String, Object> getAdditionalData(Model model, Model relatedModel)
    {
        if (ModelType.dataObject.matches(relatedModel) && relatedModel.getModelJsonNode() != null)
        {
            // Compute field mappings from data dictionary if possible
            ArrayNode fieldsMappingsJson = null;
            JsonNode relatedModelJson = relatedModel.getModelJsonNode();
            // path().asText(null) yields null for a missing or JSON null field, so absent keys
            // fall through to the isNotEmpty check.
            String dataDictionaryModelKey = relatedModelJson.path("referencedDataDictionaryModelKey").asText(null);
            String dataDictionaryTypeName = relatedModelJson.path("dataDictionaryTypeName").asText(null);
            if (StringUtils.isNotEmpty(dataDictionaryModelKey) && StringUtils.isNotEmpty(dataDictionaryTypeName))
            {
                Model dataDictionaryModel = ModelUtil.findModelForWorkspace(dataDictionaryModelKey,
                                ModelType.dataDictionary, relatedModel.getWorkspaceId(), designEngineConfiguration);
                if (dataDictionaryModel != null)
                {
                    Collection<FieldMapping> fieldMappings = DataObjectModelUtil.computeEffectiveFieldsWithDataDictionary(relatedModelJson,
                                    dataDictionaryTypeName,
                                    dataDictionaryModel,
                                    true);
                    // Converts the mapping collection into a JSON array node, the same node type
                    // the stored fallback below provides.
                    fieldsMappingsJson = (ArrayNode) designEngineConfiguration.getObjectMapper().valueToTree(fieldMappings);
                }
            }
            if (fieldsMappingsJson == null && !relatedModelJson.path("fieldMappings").isMissingNode())
            {
                fieldsMappingsJson = (ArrayNode) relatedModelJson.path("fieldMappings");
            }
            
            // singletonMap accepts a null value, so the key is present even when no mappings were
            // found.
            return Collections.singletonMap("fieldMappings", fieldsMappingsJson);
        }
        
        return Collections.emptyMap();
    }
}
