/*
 * Generates a form model from the properties of a data dictionary type and wraps it in a
 * GeneratedModel of type form. generate walks the properties in their JSON order, opening a new
 * row every two properties. For each property, createFormField picks a JSON text template by the
 * property's value type, fills in its placeholders with escaped text, and parses the result into a
 * node. The FieldInfo of the same name supplies the required and readonly flags. A property whose
 * type has no template is skipped, but it still takes a slot in the two-per-row layout.
 */
package com.jalvibex.design.rest.service.api.model.generator.salesforce;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.rest.service.api.model.generator.FieldInfo;
import com.jalvibex.design.rest.service.api.model.generator.GeneratedModel;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.flowable.common.engine.api.FlowableException;

public class FormGenerator {

    /**
     * Built once when the class loads. Integer and long share the integer template, and float and
     * double share the decimal one. Any other type name yields no template, and that property gets
     * no field.
     */
    protected static final Map<String, String> valueTypeToFormFieldTemplate = Map.of(
            "string", textFieldTemplate(),
            "integer", integerNumberFieldTemplate(),
            "long", integerNumberFieldTemplate(),
            "float", decimalNumberFieldTemplate(),
            "double", decimalNumberFieldTemplate(),
            "boolean", booleanCheckboxFieldTemplate(),
            "date", dateFieldTemplate(),
            "localDate", localDateFieldTemplate()
    );

    protected final ObjectMapper objectMapper;

    public FormGenerator(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public GeneratedModel generate(String formKey, String formName, JsonNode dataDictionaryType, List<FieldInfo> sortedFieldInfos) {
        // Collectors.toMap throws IllegalStateException on two FieldInfos with the same name. Each
        // dictionary property needs a FieldInfo of its name, because createFormField reads flags
        // from it without a null check.
        Map<String, FieldInfo> fieldInfoByName = sortedFieldInfos.stream().collect(Collectors.toMap(FieldInfo::getName, Function.identity()));

        ObjectNode formNode = objectMapper.createObjectNode();

        ObjectNode metadata = formNode.putObject("metadata");
        metadata.put("key", formKey);
        metadata.put("name", formName);
        metadata.putNull("description");
        metadata.put("version", 0);
        metadata.put("modelType", "form");
        metadata.put("flowableDesignVersion", 3110);
        metadata.put("palette", "flowable-work-form-palette");

        ArrayNode rowsArray = formNode.putArray("rows");

        // A type without properties yields a missing node, whose field name iterator is empty, so
        // the form gets metadata and an empty rows array.
        JsonNode properties = dataDictionaryType.path("properties");

        // i counts properties seen, including skipped ones, and decides where rows start;
        // currentColsArray is the row being filled.
        int i = 0;
        int gridSize = 12;
        int nrOfCols = 2;
        ArrayNode currentColsArray = null;

        Iterator<String> propertyNameIterator = properties.fieldNames();
        while (propertyNameIterator.hasNext()) {
            // A row starts at i = 0, 2, 4 and so on. Five properties give rows of two, two and
            // one; a skipped property leaves its row one field short, or even empty.
            if (i % nrOfCols == 0) {

                currentColsArray = rowsArray.addObject().putArray("cols");
            }

            String propertyName = propertyNameIterator.next();

            JsonNode propertyNode = properties.path(propertyName);
            // 12 / 2 is integer division, so each field gets size 6, half the 12-unit grid.
            ObjectNode field = createFormField(propertyName, propertyNode, Math.round(gridSize / nrOfCols), fieldInfoByName.get(propertyName));
            if (field != null) {
                currentColsArray.add(field);
            }

            i++;
        }

        return new GeneratedModel(formKey, formName, formNode, ModelType.form);
    }

    /**
     * Returns a parsed field node, or null when the property's type has no template. A missing
     * label falls back to the property name, a missing description to an empty string, and a
     * missing type to string.
     */
    protected ObjectNode createFormField(String propertyName, JsonNode propertyNode, int colSize, FieldInfo fieldInfo) {
        String name = propertyName;
        String label = propertyNode.path("label").asText(name);
        String description = propertyNode.path("description").asText("");
        String type = propertyNode.path("type").asText("string");

        // getRequired and getReadonly may be null; null counts as not set, giving a field that is
        // optional and enabled.
        boolean required = Boolean.TRUE.equals(fieldInfo.getRequired());
        boolean enabled = !Boolean.TRUE.equals(fieldInfo.getReadonly());

        String template = valueTypeToFormFieldTemplate.get(type);
        if (template == null) {
            return null;
        }

        // Free text is inserted into JSON string literals and must be escaped
        JsonStringEncoder encoder = JsonStringEncoder.getInstance();
        // quoteAsString escapes quotes, backslashes and control characters without adding outer
        // quotes, which the templates already supply.
        String escapedLabel = new String(encoder.quoteAsString(label));
        String escapedDescription = new String(encoder.quoteAsString(description));

        try {
            // replace changes every occurrence. For property "amount" in the integer template, id
            // becomes "integer-amount" and value becomes "{{amount}}". The property name is not
            // passed through the encoder.
            return (ObjectNode) objectMapper.readTree(template
                    .replace("[[propertyName]]", propertyName)
                    .replace("[[label]]", escapedLabel)
                    .replace("[[description]]", escapedDescription)
                    .replace("[[required]]", Boolean.toString(required))
                    .replace("[[enabled]]", Boolean.toString(enabled))
                    .replace("[[colSize]]", Integer.toString(colSize))
            );

        } catch (JsonProcessingException e) {
            // A template that does not parse after substitution is rethrown as a
            // FlowableException, so generate stops without a partial form.
            throw new FlowableException(e.getMessage(), e);
        }
    }

    /**
     * The only template that uses the description, as the field's tooltip.
     */
    protected static String textFieldTemplate() {
        return "{\n" +
                "    \"designInfo\": {\n" +
                "        \"stencilSuperIds\": [\n" +
                "            \"base-text\"\n" +
                "    ],\n" +
                "    \"stencilId\": \"cloud-text\"\n" +
                "  },\n" +
                "    \"id\": \"text-[[propertyName]]\",\n" +
                "    \"value\": \"{{[[propertyName]]}}\",\n" +
                "    \"label\": \"[[label]]\",\n" +
                "    \"labelAlign\": \"top\",\n" +
                "    \"ignore\": false,\n" +
                "    \"visible\": true,\n" +
                "    \"enabled\": [[enabled]],\n" +
                "    \"isRequired\": [[required]],\n" +
                "    \"extraSettings\": {\n" +
                "       \"validationPanelDisplay\": \"show\"\n" +
                "    },\n" +
                "    \"size\": [[colSize]],\n" +
                "    \"tooltip\": \"[[description]]\",\n" +
                "    \"type\": \"text\"\n" +
                "}\n";
    }

    /**
     * Whole numbers: fractionSize 0.
     */
    protected static String integerNumberFieldTemplate() {
        return "{\n" +
                "    \"designInfo\": {\n" +
                "        \"stencilSuperIds\": [\n" +
                "            \"base-integer-number\"\n" +
                "        ],\n" +
                "        \"stencilId\": \"cloud-integer-number\"\n" +
                "    },\n" +
                "    \"size\": [[colSize]],\n" +
                "    \"extraSettings\": {\n" +
                "        \"validationPanelDisplay\": \"show\",\n" +
                "        \"type\": \"one\",\n" +
                "        \"numberType\": \"integer\",\n" +
                "        \"fractionSize\": 0\n" +
                "    },\n" +
                "    \"isRequired\": [[required]],\n" +
                "    \"enabled\": [[enabled]],\n" +
                "    \"visible\": true,\n" +
                "    \"ignore\": false,\n" +
                "    \"label\": \"[[label]]\",\n" +
                "    \"labelAlign\": \"top\",\n" +
                "    \"value\": \"{{[[propertyName]]}}\",\n" +
                "    \"id\": \"integer-[[propertyName]]\",\n" +
                "    \"type\": \"number\"\n" +
                "}\n";
    }

    /**
     * Same layout as the integer template, with two fraction digits and an automatic number
     * format.
     */
    protected static String decimalNumberFieldTemplate() {
        return "{\n" +
                "    \"designInfo\": {\n" +
                "        \"stencilSuperIds\": [\n" +
                "            \"base-float-number\"\n" +
                "        ],\n" +
                "        \"stencilId\": \"cloud-float-number\"\n" +
                "    },\n" +
                "    \"size\": [[colSize]],\n" +
                "    \"extraSettings\": {\n" +
                "        \"validationPanelDisplay\": \"show\",\n" +
                "        \"numberFormat\": \"auto\",\n" +
                "        \"type\": \"one\",\n" +
                "        \"numberType\": \"float\",\n" +
                "        \"fractionSize\": 2\n" +
                "    },\n" +
                "    \"isRequired\": [[required]],\n" +
                "    \"enabled\": [[enabled]],\n" +
                "    \"visible\": true,\n" +
                "    \"ignore\": false,\n" +
                "    \"label\": \"[[label]]\",\n" +
                "    \"labelAlign\": \"top\",\n" +
                "    \"value\": \"{{[[propertyName]]}}\",\n" +
                "    \"id\": \"decimal-[[propertyName]]\",\n" +
                "    \"type\": \"number\"\n" +
                "}\n";
    }

    /**
     * Date only: the time picker is off and values are stored without a time.
     */
    protected static String localDateFieldTemplate() {
        return "{\n" +
                "    \"designInfo\": {\n" +
                "        \"stencilSuperIds\": [\n" +
                "            \"base-date\"\n" +
                "        ],\n" +
                "        \"stencilId\": \"cloud-date\"\n" +
                "      },\n" +
                "        \"size\": [[colSize]],\n" +
                "        \"extraSettings\": {\n" +
                "            \"validationPanelDisplay\": \"show\",\n" +
                "            \"disableWeekends\": false,\n" +
                "            \"calendarStartDay\": \"monday\",\n" +
                "            \"enableTime\": false,\n" +
                "            \"storeWithoutTime\": true\n" +
                "          },\n" +
                "    \"isRequired\": [[required]],\n" +
                "    \"enabled\": [[enabled]],\n" +
                "    \"visible\": true,\n" +
                "    \"ignore\": false,\n" +
                "    \"label\": \"[[label]]\",\n" +
                "    \"labelAlign\": \"top\",\n" +
                "    \"value\": \"{{[[propertyName]]}}\",\n" +
                "    \"id\": \"localDate-[[propertyName]]\",\n" +
                "    \"type\": \"date\"\n" +
                "}\n";
    }

    /**
     * Differs from the local date template only in allowing a time, storing it, and using a date-
     * id prefix.
     */
    protected static String dateFieldTemplate() {
        return "{\n" +
                "    \"designInfo\": {\n" +
                "        \"stencilSuperIds\": [\n" +
                "            \"base-date\"\n" +
                "        ],\n" +
                "        \"stencilId\": \"cloud-date\"\n" +
                "      },\n" +
                "        \"size\": [[colSize]],\n" +
                "        \"extraSettings\": {\n" +
                "            \"validationPanelDisplay\": \"show\",\n" +
                "            \"disableWeekends\": false,\n" +
                "            \"calendarStartDay\": \"monday\",\n" +
                "            \"enableTime\": true,\n" +
                "            \"storeWithoutTime\": false\n" +
                "          },\n" +
                "    \"isRequired\": [[required]],\n" +
                "    \"enabled\": [[enabled]],\n" +
                "    \"visible\": true,\n" +
                "    \"ignore\": false,\n" +
                "    \"label\": \"[[label]]\",\n" +
                "    \"labelAlign\": \"top\",\n" +
                "    \"value\": \"{{[[propertyName]]}}\",\n" +
                "    \"id\": \"date-[[propertyName]]\",\n" +
                "    \"type\": \"date\"\n" +
                "}\n";
    }

    /**
     * A checkbox bound to the boolean property.
     */
    protected static String booleanCheckboxFieldTemplate() {
        return "{\n" +
                "    \"designInfo\": {\n" +
                "        \"stencilSuperIds\": [\n" +
                "            \"base-checkbox\"\n" +
                "        ],\n" +
                "        \"stencilId\": \"cloud-checkbox\"\n" +
                "    },\n" +
                "    \"size\": [[colSize]],\n" +
                "    \"extraSettings\": {\n" +
                "        \"validationPanelDisplay\": \"show\"\n" +
                "    },\n" +
                "    \"isRequired\": [[required]],\n" +
                "    \"enabled\": [[enabled]],\n" +
                "    \"visible\": true,\n" +
                "    \"ignore\": false,\n" +
                "    \"label\": \"[[label]]\",\n" +
                "    \"labelAlign\": \"top\",\n" +
                "    \"value\": \"{{[[propertyName]]}}\",\n" +
                "    \"id\": \"boolean-[[propertyName]]\",\n" +
                "    \"type\": \"boolean\"\n" +
                "}\n";
    }

}
