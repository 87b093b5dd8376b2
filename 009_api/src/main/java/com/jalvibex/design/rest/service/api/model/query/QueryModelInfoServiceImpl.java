/*
 * Reads a query model's JSON definition and builds the data table input and output parameters it
 * exposes. The model's type picks one of two readers. A "standard" model takes inputs from its
 * filter definition and outputs from a fixed field catalogue of its source index plus declared
 * variables. Any other non-empty type reads named parameter objects. A model without a type yields
 * an empty representation, and both readers only append, so JSON entry order sets parameter order.
 */
package com.jalvibex.design.rest.service.api.model.query;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.rest.service.api.model.datatable.DataTableInputParameterRepresentation;
import com.jalvibex.design.rest.service.api.model.datatable.DataTableOutputParameterRepresentation;
import com.jalvibex.design.rest.service.api.model.datatable.DataTableParametersRepresentation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class QueryModelInfoServiceImpl implements QueryModelInfoService {
    @Override
    public DataTableParametersRepresentation getDataTableParameters(Model queryModel) {
        DataTableParametersRepresentation dataTableParametersRepresentation = new DataTableParametersRepresentation();

        JsonNode modelJsonNode = queryModel.getModelJsonNode();
        // path never returns null, and asText(null) gives null when type is absent, which skips
        // both readers.
        String type = modelJsonNode.path("type").asText(null);

        if (StringUtils.isNotEmpty(type)) {
            if ("standard".equals(type)) {
                handleStandardQueryModel(modelJsonNode, dataTableParametersRepresentation);

            } else {
                // Every non-empty type other than standard, whatever its value, is read as a
                // template query.
                handleTemplateQueryModel(modelJsonNode, dataTableParametersRepresentation);
            }
        }

        return dataTableParametersRepresentation;
    }

    protected void handleStandardQueryModel(JsonNode modelJsonNode, DataTableParametersRepresentation dataTableParametersRepresentation) {

        // A path chain returns a missing node rather than null at any absent level, so the isArray
        // test decides whether inputs are read.
        JsonNode inputParametersJsonNode = modelJsonNode.path("configuration").path("filterDefinition").path("inputParameters");
        if (inputParametersJsonNode != null && !inputParametersJsonNode.isMissingNode() && inputParametersJsonNode.isArray()) {
            for (JsonNode inputParameterNode : inputParametersJsonNode) {
                DataTableInputParameterRepresentation inputParameterRepresentation = new DataTableInputParameterRepresentation();
                inputParameterRepresentation.setName(inputParameterNode.path("name").asText(null));
                // The label comes from displayName, while name, type and required use their own
                // keys. A missing required flag means optional.
                inputParameterRepresentation.setLabel(inputParameterNode.path("displayName").asText(null));
                inputParameterRepresentation.setType(inputParameterNode.path("type").asText(null));
                inputParameterRepresentation.setRequired(inputParameterNode.path("required").asBoolean(false));

                dataTableParametersRepresentation.addInputParameter(inputParameterRepresentation);
            }
        }

        JsonNode responseDefinition = modelJsonNode.path("configuration").path("responseDefinition");
        // Outputs are built only when returnResults is true; otherwise a standard model exposes
        // input parameters only.
        if (responseDefinition.path("returnResults").asBoolean(false)) {
            String sourceIndex = modelJsonNode.path("sourceIndex").asText(null);
            Map<String, StandardDataQueryFields.StandardDataQueryField> fieldMap = null;
            // The source index selects the catalogue of known fields. An unrecognised or missing
            // index leaves fieldMap null, so no catalogue outputs are added, but declared
            // variables still are.
            if ("case-instances".equals(sourceIndex)) {
                fieldMap = StandardDataQueryFields.CASE_INSTANCE_INDEX_FIELDS;

            } else if ("process-instances".equals(sourceIndex)) {
                fieldMap = StandardDataQueryFields.PROCESS_INSTANCE_INDEX_FIELDS;

            } else if ("tasks".equals(sourceIndex)) {
                fieldMap = StandardDataQueryFields.TASK_INDEX_FIELDS;

            } else if ("work".equals(sourceIndex)) {
                fieldMap = StandardDataQueryFields.WORK_INDEX_FIELDS;

            }

            if (fieldMap != null) {
                JsonNode fieldsJsonNode = responseDefinition.path("fields");
                List<String> fields = new ArrayList<>();
                // With no usable field list, every catalogue field is offered in the catalogue
                // map's iteration order.
                if (fieldsJsonNode.isMissingNode() || !fieldsJsonNode.isArray() || fieldsJsonNode.isEmpty()) {
                    fields.addAll(fieldMap.keySet());
                    
                } else {
                    for (JsonNode fieldNode : fieldsJsonNode) {
                        fields.add(fieldNode.asText());
                    }
                }
                
                for (String field : fields) {
                    // Listed names absent from the catalogue are dropped here silently, so a list
                    // such as [knownField, typo] yields one output.
                    StandardDataQueryFields.StandardDataQueryField standardDataQueryField = fieldMap.get(field);
                    if (standardDataQueryField != null) {
                        DataTableOutputParameterRepresentation outputParameter = new DataTableOutputParameterRepresentation();
                        // Name, label and type come from the catalogue entry, not the JSON, so the
                        // label is always the catalogue default.
                        outputParameter.setName(standardDataQueryField.getName());
                        outputParameter.setLabel(standardDataQueryField.getDefaultLabel());
                        outputParameter.setType(standardDataQueryField.getType());
                        dataTableParametersRepresentation.addOutputParameter(outputParameter);
                    }
                }
            }

            JsonNode variablesJsonNode = responseDefinition.path("variables");
            if (variablesJsonNode != null && !variablesJsonNode.isMissingNode() && variablesJsonNode.isArray()) {
                // The cast holds because isArray was checked just above.
                ArrayNode variablesArrayNode = (ArrayNode) variablesJsonNode;
                for (JsonNode variableNode : variablesArrayNode) {
                    DataTableOutputParameterRepresentation variableOutputParameter = new DataTableOutputParameterRepresentation();
                    // asText() without a default gives an empty string for a missing name. A
                    // variable without a type defaults to string, and its name is reused as the
                    // label.
                    String variableName = variableNode.path("name").asText();
                    String variableType = variableNode.path("type").asText("string");
                    variableOutputParameter.setName(variableName);
                    variableOutputParameter.setLabel(variableName);
                    variableOutputParameter.setType(variableType);
                    // Variable outputs always follow any catalogue field outputs.
                    dataTableParametersRepresentation.addOutputParameter(variableOutputParameter);
                }
            }
        }
    }

    protected void handleTemplateQueryModel(JsonNode modelJsonNode, DataTableParametersRepresentation dataTableParametersRepresentation) {
        // Template models keep parameters as an object keyed by parameter name, not as an array.
        JsonNode inputParametersJsonNode = modelJsonNode.path("parameters");
        if (!inputParametersJsonNode.isMissingNode()) {
            // fieldNames yields nothing for non-object nodes such as arrays or strings, so only
            // object entries produce parameters.
            Iterator<String> fieldNameIterator = inputParametersJsonNode.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode fieldJsonNode = inputParametersJsonNode.path(fieldName);
                DataTableInputParameterRepresentation inputParameter = new DataTableInputParameterRepresentation();
                inputParameter.setName(fieldName);
                // The key doubles as name and label. The required flag is read from mandatory and
                // defaults to false.
                inputParameter.setLabel(fieldName);
                inputParameter.setType(fieldJsonNode.path("type").asText(null));
                inputParameter.setRequired(fieldJsonNode.path("mandatory").asBoolean(false));
                dataTableParametersRepresentation.addInputParameter(inputParameter);
            }
        }

        // Outputs mirror inputs: each key of outputParameters becomes an output named and labelled
        // by the key, with its type taken from the entry.
        JsonNode outputParametersJsonNode = modelJsonNode.path("outputParameters");
        if (!outputParametersJsonNode.isMissingNode()) {
            Iterator<String> fieldNameIterator = outputParametersJsonNode.fieldNames();
            while (fieldNameIterator.hasNext()) {
                String fieldName = fieldNameIterator.next();
                JsonNode fieldJsonNode = outputParametersJsonNode.path(fieldName);
                DataTableOutputParameterRepresentation outputParameter = new DataTableOutputParameterRepresentation();
                outputParameter.setName(fieldName);
                outputParameter.setLabel(fieldName);
                outputParameter.setType(fieldJsonNode.path("type").asText(null));
                dataTableParametersRepresentation.addOutputParameter(outputParameter);
            }
        }
    }
}
