/*
 * Converts template models between three forms: the editor JSON of the design tool, the
 * TemplateModel and TemplateVariationModel objects, and the deployable JSON built from those
 * objects. The forward path goes from editor JSON to a TemplateModel through
 * convertToTemplateModel, then to a TemplateModelConversion through convertToDeployableJson. The
 * backward path rebuilds editor JSON from runtime template JSON with
 * convertTemplateRuntimeJsonToDesignJson. addRuntimeVariationsToDesignTemplate then fills in the
 * variations of that rebuilt JSON. Both directions join variation parameter values with "_" into a
 * variation key and split that key again by position. Every method uses the one shared
 * ObjectMapper and formatter held by the instance.
 */
package com.jalvibex.workmodel.converter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.workmodel.model.TemplateModel;
import com.jalvibex.workmodel.model.TemplateModelConstants;
import com.jalvibex.workmodel.model.TemplateVariationModel;
import com.jalvibex.workmodel.model.VariationDefinition;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class TemplateModelConverter  {
    
    /**
     * Lets Jackson build a typed List<TemplateVariationModel> from a JSON array, which a plain
     * List.class could not express.
     */
    private static final TypeReference<List<TemplateVariationModel>> VARIATION_MODEL_LIST_REFERENCE = new TypeReference<List<TemplateVariationModel>>() {};

    protected ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Version timestamps are stored as text in this pattern, for example "2020-01-31 14:05:00",
     * with no zone marker; the caller converts the input to UTC first.
     */
    protected DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public TemplateModelConversion convertToDeployableJson(JsonNode editorJson, Date versionTimestamp) {
        return convertToDeployableJson(convertToTemplateModel(editorJson, versionTimestamp));
    }

    /**
     * Serializes the model and each variation separately, because the variations field of
     * TemplateModel is ignored by Jackson and would not appear in the template node.
     */
    public TemplateModelConversion convertToDeployableJson(TemplateModel templateModel) {
        ObjectNode templateModelJsonNode = objectMapper.convertValue(templateModel, ObjectNode.class);
        ArrayNode arrayNode = objectMapper.createArrayNode();
        for (TemplateVariationModel variationModel : templateModel.getVariations()) {
            arrayNode.add(objectMapper.convertValue(variationModel, ObjectNode.class));
        }
        return new TemplateModelConversion(templateModelJsonNode, arrayNode);
    }

    public TemplateModel convertToTemplateModel(JsonNode jsonNode, Date versionTimeStamp) {
        // Interprets the Date's instant in UTC, so the same Date yields the same timestamp text on
        // any machine.
        return convertToTemplateModel(jsonNode, LocalDateTime.ofInstant(versionTimeStamp.toInstant(), ZoneOffset.UTC));
    }


    /**
     * Expects a wrapper object holding name, description and key, with the design data nested
     * under editorJson, as TemplateModelUtil builds it; without editorJson it throws before
     * building anything.
     */
    protected TemplateModel convertToTemplateModel(JsonNode jsonNode, LocalDateTime versionTimeStamp) {

        if (!jsonNode.has("editorJson")) {
            throw new RuntimeException("No editorJson property in json for template model");
        }

        JsonNode editorJson = jsonNode.get("editorJson");

        TemplateModel templateModel = new TemplateModel();
        templateModel.setVersionTimestamp(dateTimeFormatter.format(versionTimeStamp));

        // path() on a missing field gives a missing node whose asText() is "", so an absent name
        // leaves the field null and NON_NULL serialization omits it.
        String name = jsonNode.path("name").asText();
        if (StringUtils.isNotEmpty(name)) {
            templateModel.setName(name);
        }

        String description = jsonNode.path("description").asText();
        if (StringUtils.isNotEmpty(description)) {
            templateModel.setDescription(description);
        }

        // Unlike name and description, the key is set even when empty, so it becomes "" rather
        // than null.
        templateModel.setKey(jsonNode.path("key").asText());

        // Any value other than exactly "text", including a missing one, is treated as a document
        // template.
        String templateType = editorJson.path("templateType").asText();
        if (Objects.equals("text", templateType)) {
            templateModel.setTemplateType("text");
        } else {
            templateModel.setTemplateType("document");
        }

        if (editorJson.has("variationParameters")) {
            // The cast requires variationParameters to be a JSON array; any other node type throws
            // ClassCastException.
            ArrayNode variationParameters = (ArrayNode) editorJson.get("variationParameters");
            for (JsonNode variationParameter : variationParameters) {
                String parameterName = variationParameter.path("name").asText();
                String defaultValue = null;
                if (variationParameter.has("defaultValue")) {
                    defaultValue = variationParameter.path("defaultValue").asText();
                    // A default made only of whitespace counts as no default, so the definition
                    // carries null.
                    if (defaultValue.trim().length() == 0) {
                        defaultValue = null;
                    }
                }
                // The parameter name serves as both key and name of the definition; variation keys
                // are later matched against this key.
                templateModel.addVariationDefinition(new VariationDefinition(parameterName, parameterName, defaultValue));
            }
        }
        
        if (editorJson.has("templateVariations")) {
            ArrayNode templateVariationsArrayNode = (ArrayNode) editorJson.get("templateVariations");

            for (JsonNode templateVariationNode : templateVariationsArrayNode) {
                TemplateVariationModel variationModel = new TemplateVariationModel();
                variationModel.setTemplateDefinitionKey(templateModel.getKey());

                // If the template model defined variation parameters,
                // then the variation should have been defined with them
                if (templateModel.getVariationDefinitions() != null && !templateModel.getVariationDefinitions().isEmpty()
                        && templateVariationNode.has("variationParameters")) {
                    Map<String, String> parameterMapping = new HashMap<>();
                    ArrayNode variationParametersArrayNode = (ArrayNode) templateVariationNode.get("variationParameters");
                    for (JsonNode variationParameterNode : variationParametersArrayNode) {
                        // A repeated parameter name keeps the last value seen.
                        parameterMapping.put(variationParameterNode.path("name").asText(), variationParameterNode.path("value").asText());
                    }

                    StringBuilder variationKeyBuilder = new StringBuilder();
                    // Values are joined in the order of the template's definitions, not in the
                    // variation's own order. With definitions [lang, region] and values {region:
                    // us, lang: en}, the builder holds "en_us_". A definition with no matching
                    // value appends the text "null", since HashMap.get returns null.
                    for (VariationDefinition variationDefinition : templateModel.getVariationDefinitions()) {
                        variationKeyBuilder.append(parameterMapping.get(variationDefinition.getKey()));
                        variationKeyBuilder.append("_");
                    }

                    if (variationKeyBuilder.length() > 0) {
                        // Drops the trailing separator, turning "en_us_" into "en_us".
                        variationKeyBuilder.deleteCharAt(variationKeyBuilder.length() - 1);
                    }

                    variationModel.setVariationKey(variationKeyBuilder.toString());
                }

                // Only one content source is taken per variation, checked in this order: resource
                // config, then file resource id, then inline text.
                if (templateVariationNode.has("templateResourceConfig")) {
                    variationModel.setVariationContentResource(templateVariationNode.get("templateResourceConfig").asText());
                    // The content type is stored on the template rather than the variation, so
                    // each variation overwrites it and the last one processed decides.
                    addVariationContentType(templateVariationNode, templateModel);

                } else if (templateVariationNode.has("templateFileResourceId")) {
                    // The prefix marks the resource as a file id, so the reverse conversion can
                    // tell it apart from a resource config and strip it off again.
                    variationModel.setVariationContentResource(TemplateModelConstants.TEMPLATE_FILE_RESOURCE_PREFIX +
                            templateVariationNode.get("templateFileResourceId").asText());
                    addVariationContentType(templateVariationNode, templateModel);

                } else if (templateVariationNode.has("templateText")) {
                    variationModel.setVariationContent(templateVariationNode.get("templateText").asText());
                    templateModel.setVariationContentType("plainTextTemplate");
                }

                templateModel.getVariations().add(variationModel);
            }
        }

        return templateModel;
    }

    /**
     * A "text" template type always wins; otherwise the variation's own templateResourceType is
     * used, and "word" applies when that is absent.
     */
    protected void addVariationContentType(JsonNode jsonNode, TemplateModel templateModel) {
        if (Objects.equals(templateModel.getTemplateType(), "text")) {
            templateModel.setVariationContentType("plainTextTemplate");
            
        } else if (jsonNode.has("templateResourceType")) {
            templateModel.setVariationContentType(jsonNode.get("templateResourceType").asText());
            
        } else { // Default to word
            templateModel.setVariationContentType("word");
        }
    }

    /**
     * Builds the editor JSON skeleton from runtime template JSON. Missing templateType or
     * variationContentType become JSON null, because asText(null) returns null and put stores null
     * as a null node. Each variation definition's key becomes a parameter name, mirroring how
     * convertToTemplateModel turns names into keys.
     */
    public JsonNode convertTemplateRuntimeJsonToDesignJson(JsonNode template) {
        ObjectNode editorJson = objectMapper.createObjectNode();
        editorJson.put("templateType", template.path("templateType").asText(null));
        editorJson.put("variationContentType", template.path("variationContentType").asText(null));
        JsonNode variationDefinitions = template.path("variationDefinitions");
        if (variationDefinitions.isArray() && !variationDefinitions.isEmpty()) {
            ArrayNode variationParameters = editorJson.putArray("variationParameters");
            for (JsonNode variationDefinition : variationDefinitions) {
                ObjectNode variationParameter = variationParameters.addObject();
                variationParameter.put("name", variationDefinition.path("key").asText(null));
                JsonNode defaultValue = variationDefinition.path("defaultValue");
                // An absent or JSON-null default is left out entirely rather than written as null.
                if (!defaultValue.isMissingNode() && !defaultValue.isNull()) {
                    variationParameter.set("defaultValue", defaultValue);
                }
            }
        }
        return editorJson;
    }

    /**
     * Changes the design template in place and only when it is a JSON object; any other node, or
     * an empty or null variations list, leaves it untouched.
     */
    public void addRuntimeVariationsToDesignTemplate(JsonNode templateVariations, JsonNode template) {
        if (template.isObject()) {
            List<TemplateVariationModel> templateVariationModels = objectMapper.convertValue(templateVariations, VARIATION_MODEL_LIST_REFERENCE);
            String templateVariationContentType = template.path("variationContentType").asText(null);

            ObjectNode templateNode = (ObjectNode) template;
            if (templateVariationModels != null && !templateVariationModels.isEmpty()) {
                List<String> variationParameters = new ArrayList<>();
                // path() yields a missing node when there are no parameters, and iterating it
                // gives no elements, so the list stays empty.
                for (JsonNode parameter : templateNode.path("variationParameters")) {
                    String parameterName = parameter.path("name").asText(null);
                    if (StringUtils.isNotEmpty(parameterName)) {
                        variationParameters.add(parameterName);
                    }
                }
                // putArray replaces any templateVariations already present on the template.
                ArrayNode designTemplateVariations = templateNode.putArray("templateVariations");
                for (TemplateVariationModel variationModel : templateVariationModels) {
                    ObjectNode designTemplateVariation = designTemplateVariations.addObject();
                    String contentResource = variationModel.getVariationContentResource();
                    if (StringUtils.isNotEmpty(contentResource)) {
                        // "template-file:abc" becomes templateFileResourceId "abc"; any other
                        // resource is written back as a resource config.
                        if (StringUtils.startsWith(contentResource, TemplateModelConstants.TEMPLATE_FILE_RESOURCE_PREFIX)) {
                            designTemplateVariation.put("templateFileResourceId",
                                StringUtils.removeStart(contentResource, TemplateModelConstants.TEMPLATE_FILE_RESOURCE_PREFIX));
                        } else {
                            designTemplateVariation.put("templateResourceConfig", contentResource);
                        }
                        // Text content type does not contain the templateResourceType property
                        if (!"plainTextTemplate".equals(templateVariationContentType)) {
                            designTemplateVariation.put("templateResourceType", templateVariationContentType);
                        }
                    } else if (StringUtils.isNotEmpty(variationModel.getVariationContent())) {
                        designTemplateVariation.put("templateText", variationModel.getVariationContent());
                    }
                    String variationKey = variationModel.getVariationKey();
                    if (!variationParameters.isEmpty() && StringUtils.isNotEmpty(variationKey)) {
                        ArrayNode designVariationParameters = designTemplateVariation.putArray("variationParameters");
                        // Splits the key by position against the template's parameter names.
                        // "en_us" with parameters [lang, region] gives {name: lang, value: en} and
                        // {name: region, value: us}. A value that itself holds "_" shifts the
                        // later parts, and parts beyond the parameter count are skipped.
                        String[] variationKeys = variationKey.split("_");
                        for (int i = 0; i < variationKeys.length; i++) {
                            if (variationParameters.size() > i && variationKeys.length > i) {
                                designVariationParameters.addObject()
                                        .put("name", variationParameters.get(i))
                                        .put("value", variationKeys[i]);
                            }
                        }
                    }

                }
            }
        }
    }

}
