/*
 * Validates query models, which are either builder queries described by a JSON configuration or
 * FreeMarker templates that must render to JSON. validate picks the path from the model's type,
 * and each check appends a ValidationDto to the context with an activity id pointing at the
 * offending JSON path; checks do not stop at the first problem. Template queries are rendered with
 * sample data: a first pass finds the parameters the template needs and parses its output as JSON,
 * then one extra render per declared parameter tests whether a double quote in that parameter
 * breaks the JSON.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.validation.ValidationDto;
import com.jalvibex.design.engine.api.validation.ValidationType;

import freemarker.core.InvalidReferenceException;
import freemarker.core.ParseException;
import freemarker.core.TemplateClassResolver;
import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.Version;

import java.io.IOException;
import java.io.StringWriter;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Reports its findings under its own validator set name; the engine configuration is kept for its
 * ObjectMapper, which parses rendered template output.
 */
public class QueryScopedValidator extends BaseScopedValidator {

    private static final String VALIDATION_SET_NAME = "flowable-platform-query-validation";

    /**
     * Only aggregation definitions whose type is in this set are checked for a variableName and a
     * non-negative size; definitions of any other type pass unchecked.
     */
    private static final Set<String> AGGREGATION_TYPE_WITH_VARIABLES = Set.of(
        "avgVariableValue",
        "distributionVariableValue",
        "maxVariableValue",
        "minVariableValue",
        "stddevVariableValue",
        "sumVariableValue"
    );

    /**
     * Maps each static filter member type to the label used in its missing-value message, e.g. a
     * startTimeStatic member without a value reports "'Static Start Time' filter is missing a
     * value."; filled in by the constructor.
     */
    private static final Map<String, String> FILTER_MEMBER_TYPES_STATIC_WITH_VALUE = new HashMap<>();

    protected final DesignEngineConfiguration engineConfiguration;

    public QueryScopedValidator(DesignEngineConfiguration engineConfiguration) {
        FILTER_MEMBER_TYPES_STATIC_WITH_VALUE.put("nameStatic", "Static Name");
        FILTER_MEMBER_TYPES_STATIC_WITH_VALUE.put("businessKeyStatic", "Static Business Key");
        FILTER_MEMBER_TYPES_STATIC_WITH_VALUE.put("businessStatusStatic", "Static Business Status");
        FILTER_MEMBER_TYPES_STATIC_WITH_VALUE.put("caseDefinitionsStatic", "Static Case");
        FILTER_MEMBER_TYPES_STATIC_WITH_VALUE.put("processDefinitionsStatic", "Static Process");
        FILTER_MEMBER_TYPES_STATIC_WITH_VALUE.put("startTimeStatic", "Static Start Time");
        FILTER_MEMBER_TYPES_STATIC_WITH_VALUE.put("endTimeStatic", "Static End Time");
        this.engineConfiguration = engineConfiguration;
    }

    @Override
    public void validate(ValidationContext context) {
        JsonNode modelNode = context.getNode();

        String type = modelNode.path("type").asText(null);

        // A missing type reads as null, so every model whose type is not exactly template-query,
        // including one with no type, is checked as a builder query.
        if ("template-query".equals(type)) {
            validateTemplateQuery(context);

        } else {
            validateBuilderQuery(context);

        }
    }

    /**
     * Runs the detailed checks only when a configuration is present and it either has aggregation
     * definitions or returns results; otherwise a single noResultConfigured error is added.
     * Aggregations, response variables and the filter definition are checked independently, so one
     * model can collect errors from all three.
     */
    protected void validateBuilderQuery(ValidationContext context) {
        JsonNode modelNode = context.getNode();

        JsonNode configuration = modelNode.path("configuration");

        if (hasConfiguration(configuration) && (hasAggregationDefinitions(configuration) || returnsResult(configuration))) {
            JsonNode aggregationDefinitions = configuration.path("aggregationDefinitions");
            if (aggregationDefinitions.isArray()) {
                // i counts every definition, not only the checked ones, so the activity id matches
                // the array position: a definition of another type followed by a sumVariableValue
                // without variableName reports aggregationDefinitions[1].variableName.
                int i = 0;
                for (JsonNode aggregationDefinition : aggregationDefinitions) {
                    String type = aggregationDefinition.path("type").asText("");
                    if (AGGREGATION_TYPE_WITH_VARIABLES.contains(type)) {
                        if (!aggregationDefinition.has("variableName") || StringUtils.isBlank(aggregationDefinition.get("variableName").asText())) {
                            ValidationDto validationDto = createValidationDto("aggregationMissingVariableName", "Aggregation definition",
                                    "Variable name is missing for aggregation definition.", context, ValidationType.ERROR);
                            validationDto.setActivityId("aggregationDefinitions[" + i + "].variableName");
                            context.addValidation(validationDto);
                        }
                        // A blank size is skipped, and a textual size that is not a number reads
                        // as 0 through asInt and is not reported; a size of -5 gives
                        // aggregationSizeNegative.
                        if (aggregationDefinition.has("size") && StringUtils.isNotBlank(aggregationDefinition.get("size").asText())
                                && aggregationDefinition.get("size").asInt() < 0) {
                            ValidationDto validationDto = createValidationDto("aggregationSizeNegative", "Aggregation definition",
                                    "Size cannot be negative for aggregation definition.", context, ValidationType.ERROR);
                            validationDto.setActivityId("aggregationDefinitions[" + i + "].size");
                            context.addValidation(validationDto);
                        }
                    }
                    i++;
                }
            }

            JsonNode responseDefinition = configuration.path("responseDefinition");
            // Unlike returnsResult, which accepts anything asBoolean can convert, this requires an
            // actual JSON boolean true before response variables are checked for names.
            if (responseDefinition.isObject() && responseDefinition.path("returnResults").isBoolean()
                    && responseDefinition.path("returnResults").asBoolean(false)) {
                JsonNode variables = responseDefinition.path("variables");

                if (variables.isArray()) {
                    int i = 0;
                    for (JsonNode variable : variables) {
                        if (!variable.has("name") || StringUtils.isBlank(variable.get("name").asText())) {
                            ValidationDto validationDto = createValidationDto("responseDefinitionMissingVariableName", "Response definition",
                                    "Variable does not have a name.", context, ValidationType.ERROR);
                            validationDto.setActivityId("responseDefinition.variables[" + i + "].name");
                            context.addValidation(validationDto);
                        }
                        i++;
                    }
                }
            }

            JsonNode filterDefinition = configuration.path("filterDefinition");
            if (filterDefinition.isObject()) {
                JsonNode inputParameters = filterDefinition.path("inputParameters");
                JsonNode members = filterDefinition.path("members");

                if (inputParameters.isArray()) {

                    int i = 0;
                    List<String> inputParameterNames = new ArrayList<>();
                    // Names are collected in array order, a missing name read as an empty string,
                    // so list positions match inputParameters indices for the unused-parameter
                    // warning below.
                    for (JsonNode inputParameter : inputParameters) {
                        String name = inputParameter.path("name").asText("");
                        inputParameterNames.add(name);

                        if (!inputParameter.has("label") || StringUtils.isBlank(inputParameter.get("label").asText())) {
                            ValidationDto validationDto = createValidationDto("inputParameterMissingLabel", "Filter definition",
                                    "Filter definition with name '" + name + "' doesn't have a label.", context, ValidationType.ERROR);
                            validationDto.setActivityId("filterDefinition.inputParameters[" + i + "].label");
                            context.addValidation(validationDto);
                        }
                        i++;
                    }

                    // Raised only when at least one input parameter exists and members is absent,
                    // not an array, or an empty array.
                    if (!inputParameterNames.isEmpty() && (!members.isArray() || members.isEmpty())) {
                        ValidationDto validationDto = createValidationDto("inputParameterWithoutMembers", "Filter definition",
                                "Input parameters are defined, but there are no conditions set.", context, ValidationType.ERROR);
                        validationDto.setActivityId("filterDefinition.members");
                        context.addValidation(validationDto);
                    }

                    if (members.isArray()) {
                        // Working copy: validateMembers removes every name a member references, so
                        // what remains afterwards are parameters no member uses.
                        HashSet<String> unusedInputParameters = new HashSet<>(inputParameterNames);
                        validateMembers(members, context, unusedInputParameters, "");

                        if (!unusedInputParameters.isEmpty()) {
                            for (String unusedInputParameter : unusedInputParameters) {
                                // indexOf gives the first position, so with duplicate names a
                                // single warning points at the first occurrence; warnings come out
                                // in HashSet order, not array order.
                                int index = inputParameterNames.indexOf(unusedInputParameter);
                                ValidationDto validationDto = createValidationDto("inputParameterUnused", "Filter definition",
                                        "Input parameter '" + unusedInputParameter + "' is not used in any of the members", context,
                                        ValidationType.WARNING);
                                validationDto.setActivityId("filterDefinition.inputParameters[" + index + "].name");
                                context.addValidation(validationDto);
                            }
                        }
                    }
                }
            }

        } else {
            context
                    .addValidation(createValidationDto("noResultConfigured", "configuration.responseDefinition.returnResults", "Query result",
                            "Either the 'Query result' or the 'Aggregations' need to be configured.", context, ValidationType.ERROR));
        }
    }

    /**
     * Walks members depth-first, recursing into a nested members array before checking the member
     * itself, and builds path as a suffix such as .members[0].members[2] that is prefixed with
     * filterDefinition for activity ids. The passed set is mutated: each referenced input
     * parameter name is removed from it.
     */
    protected void validateMembers(JsonNode members, ValidationContext context, Set<String> inputParameterNames, String path) {
        int i = 0;
        for (JsonNode member : members) {
            String currentPath = path + ".members[" + i + "]";
            if (member.has("members") && member.get("members").isArray()) {
                validateMembers(member.get("members"), context, inputParameterNames, currentPath);
            }

            if (member.has("type") && member.path("type").isTextual()) {
                String type = member.path("type").asText(null);
                // Only an absent value or an empty array counts as missing; an explicit null, an
                // empty string or a non-empty array passes. Example: a nameStatic member at
                // members[0].members[2] with value [] gets activity id
                // filterDefinition.members[0].members[2].value.
                if (FILTER_MEMBER_TYPES_STATIC_WITH_VALUE.containsKey(type) && (!member.has("value")
                        || (member.get("value").isArray() && member.get("value").isEmpty()))) {
                    String name = FILTER_MEMBER_TYPES_STATIC_WITH_VALUE.get(type);
                    ValidationDto validationDto = createValidationDto("memberMissingValue", "Filter definition",
                            "'" + name + "' filter is missing a value.", context, ValidationType.ERROR);
                    validationDto.setActivityId("filterDefinition" + currentPath + ".value");
                    context.addValidation(validationDto);
                }
            }

            // Every input parameter referenced by a member counts as used
            if (member.has("inputParameter") && member.path("inputParameter").isTextual()) {
                inputParameterNames.remove(member.path("inputParameter").asText(null));
            }

            i++;
        }
    }

    /**
     * Safe queries keep their template in templateFilter and must render to JSON with a top-level
     * bool; other template queries use templateContent and need a top-level query. If the content
     * field is absent nothing is reported, while a present but blank one gives noTemplate.
     */
    protected void validateTemplateQuery(ValidationContext context) {
        JsonNode modelNode = context.getNode();

        String subType = modelNode.path("subType").asText(null);
        boolean isSafeQuery = "safe-query".equals(subType);
        String contentField;
        if (isSafeQuery) {
            contentField = "templateFilter";
        } else {
            contentField = "templateContent";
        }
        if (modelNode.has(contentField)) {
            JsonNode templateFilterNode = modelNode.path(contentField);
            String templateContent = templateFilterNode.asText(null);
            if (StringUtils.isBlank(templateContent)) {
                ValidationDto validationDto = createValidationDto("noTemplate", "Template", "Template must be provided for custom queries.",
                        context, ValidationType.ERROR);
                validationDto.setActivityId(contentField);
                context.addValidation(validationDto);
            } else {

                Map<String, String> variableTypes = new HashMap<>();
                JsonNode parameters = modelNode.path("parameters");
                // Builds the type map used to pick sample values: a parameter without a type
                // counts as string, and entries with an empty name or an explicitly empty type are
                // left out.
                if (parameters.isObject()) {
                    Iterator<String> fieldNames = parameters.fieldNames();
                    while (fieldNames.hasNext()) {
                        String fieldName = fieldNames.next();
                        String type = parameters.path(fieldName).path("type").asText("string");
                        if (StringUtils.isNotEmpty(fieldName) && StringUtils.isNotEmpty(type)) {
                            variableTypes.put(fieldName, type);
                        }
                    }
                }
                // First pass with no preset values: each undefined reference is filled with a
                // sample, and the names that had to be filled are the parameters the template
                // cannot render without.
                TemplateValidationResult validationResult = validateFreemarkerTemplate(templateContent, Map.of(), variableTypes);
                if (validationResult.valid) {
                    Set<String> variables = new HashSet<>(validationResult.requiredVariables);

                    if (!variables.isEmpty()) {
                        // A required name that is declared but not marked mandatory only warns,
                        // since rendering works when a value is supplied; a name not declared
                        // under parameters is an error.
                        for (String variable : variables) {
                            if (parameters.has(variable)) {
                                if (!parameters.path(variable).path("mandatory").asBoolean(false)) {
                                    ValidationDto validationDto = createValidationDto("parameterNotRequired", "Parameters",
                                            "Parameter '" + variable + "' is not marked as required, but template will not work without parameter", context,
                                            ValidationType.WARNING);
                                    validationDto.setActivityId("parameters");
                                    context.addValidation(validationDto);
                                }
                            } else {
                                ValidationDto validationDto = createValidationDto("parameterMissing", "Parameters",
                                        "Parameter '" + variable + "' does not exist, but is required to render the template", context, ValidationType.ERROR);
                                validationDto.setActivityId("parameters");
                                context.addValidation(validationDto);
                            }
                        }
                    }

                    JsonNode queryNode = null;
                    ObjectMapper objectMapper = engineConfiguration.getObjectMapper();
                    try {
                        // The output rendered with sample values must parse as JSON; on failure
                        // the parser's message without location detail is reported and queryNode
                        // stays null, so the structure checks below are skipped.
                        queryNode = objectMapper.readTree(validationResult.jsonContent);
                    } catch (JsonProcessingException e) {
                        ValidationDto validationDto = createValidationDto("invalidQueryJson", "Template", e.getOriginalMessage(), context,
                                ValidationType.ERROR);
                        validationDto.setActivityId(contentField);
                        context.addValidation(validationDto);
                    }

                    if (queryNode != null) {
                        if (isSafeQuery && !queryNode.has("bool")) {
                            ValidationDto validationDto = createValidationDto("missingBool", "Template",
                                    "Missing 'bool' object on top-level of the template.", context, ValidationType.ERROR);
                            validationDto.setActivityId(contentField);
                            context.addValidation(validationDto);

                        } else if (!isSafeQuery && !queryNode.has("query")) {
                            ValidationDto validationDto = createValidationDto("missingQuery", "Template",
                                    "Missing 'query' object on top-level of the template.", context, ValidationType.ERROR);
                            validationDto.setActivityId(contentField);
                            context.addValidation(validationDto);
                        }

                        // Checked independently of the bool check, so a safe query can get both a
                        // missingBool error and a sortInSafeQuery warning.
                        if (isSafeQuery && queryNode.has("sort")) {
                            context.addValidation(createValidationDto("sortInSafeQuery", contentField, "Template",
                                    "There is a 'sort' object on top-level of the template which is not used.", context, ValidationType.WARNING));
                        }

                        // Render each parameter as a lone quote; if the output is no longer valid JSON, the parameter is not escaped
                        if (parameters.isObject() && parameters instanceof ObjectNode objectNode) {
                            Iterator<String> fieldNames = objectNode.fieldNames();
                            while (fieldNames.hasNext()) {
                                String fieldName = fieldNames.next();
                                // Each parameter gets its own render with only that parameter
                                // preset to a double quote, while other undefined names are filled
                                // with samples as in the first pass. Example: "name":"${name}"
                                // renders as "name":""" and fails to parse, whereas
                                // ${name?json_string} renders an escaped quote and parses.
                                TemplateValidationResult result = validateFreemarkerTemplate(templateContent, Map.of(fieldName, "\""), variableTypes);
                                // If rendering with the quote fails outright, result.valid is
                                // false and nothing is reported for this parameter.
                                if (result.valid) {
                                    try {
                                        objectMapper.readTree(result.jsonContent);

                                    } catch (JsonProcessingException e) {
                                        String variableType = variableTypes.getOrDefault(fieldName, "string");
                                        // The suggested escape follows the declared type: long and
                                        // integer get ?number?c, boolean gets ?boolean?c, and
                                        // anything else, including double and parameters absent
                                        // from the type map, gets ?json_string.
                                        String suffix = switch (variableType) {
                                            case "long", "integer" -> "?number?c";
                                            case "boolean" -> "?boolean?c";
                                            default -> "?json_string";
                                        };
                                        ValidationDto validationDto = createValidationDto("jsonInjection", "Template", "Parameter '" + fieldName
                                                + "' can be used to injection json. Escape all usages in the template (e.g. ${" + fieldName + suffix + "}).",
                                                context, ValidationType.ERROR);
                                        validationDto.setActivityId(contentField);
                                        context.addValidation(validationDto);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    ValidationDto invalidFreemarkerTemplate = createValidationDto("invalidFreemarkerTemplate", "Template", validationResult.validationMessage,
                            context, ValidationType.ERROR);
                    invalidFreemarkerTemplate.setActivityId(contentField);
                    // Line and column are set only when a parse or template exception supplied
                    // them; the IOException result carries neither.
                    if (validationResult.lineNumber != null) {
                        invalidFreemarkerTemplate.setLineNumber(validationResult.lineNumber);
                    }
                    if (validationResult.columnNumber != null) {
                        invalidFreemarkerTemplate.setColumnNumber(validationResult.columnNumber);
                    }
                    context.addValidation(invalidFreemarkerTemplate);
                }
            }
        }
    }

    @Override
    protected String getValidatorSetName() {
        return VALIDATION_SET_NAME;
    }

    /**
     * Renders the template against built-in sample values plus initialVariables, which override
     * them, filling undefined references as it goes. Returns a valid result with the filled names
     * and the final output, or an invalid one with the error message and, for parse and template
     * errors, the position.
     */
    protected TemplateValidationResult validateFreemarkerTemplate(String templateContent, Map<String, Object> initialVariables, Map<String, String> variableTypes) {
        try {
            // Each call builds a fresh Configuration that uses the running FreeMarker version for
            // its incompatible-improvements setting, so no settings are shared between
            // validations.
            Configuration configuration = new Configuration(new Version(Configuration.getVersion().toString()));
            configuration.setLogTemplateExceptions(false);
            // ALLOWS_NOTHING_RESOLVER makes ?new resolve no class, so a model's template cannot
            // instantiate Java classes while it is rendered here.
            configuration.setNewBuiltinClassResolver(TemplateClassResolver.ALLOWS_NOTHING_RESOLVER);
            // Parsing happens in this constructor; a syntax error surfaces as ParseException,
            // which is caught below before the more general IOException it extends.
            Template template = new Template("query.json", templateContent, configuration);

            Map<String, Object> dataModel = new HashMap<>();
            Set<String> variables = new HashSet<>();
            // Sample values for the built-in names templates can reference, so templates using
            // them render without these names being counted as required parameters.
            dataModel.put("currentUserId", "acme.user");
            dataModel.put("currentGroups", Arrays.asList("acmeGroup1", "acmeGroup2"));
            dataModel.put("currentTenantId", "acmeTenant");
            dataModel.put("currentTime", DateTimeFormatter.ISO_INSTANT.format(Instant.now()));
            if (initialVariables != null) {
                dataModel.putAll(initialVariables);
            }

            // Re-render until every undefined variable has been filled with a sample value of its type
            StringWriter stringWriter = new StringWriter();
            boolean exceptionCaught = false;
            // Example with a declared long parameter count and ${count}: the first process throws
            // InvalidReferenceException blaming count, the data model gets count = "1", and the
            // second process succeeds, leaving variables = {count}. Each attempt starts a new
            // StringWriter so output from a failed render is dropped.
            do {
                exceptionCaught = false;
                try {

                    stringWriter = new StringWriter();
                    template.process(dataModel, stringWriter);
                } catch (InvalidReferenceException e) {
                    String variableName = e.getBlamedExpressionString();
                    // A name blamed a second time ends the loop instead of retrying, so the loop
                    // cannot repeat on a reference that a sample value does not satisfy; the
                    // result then holds whatever that last render wrote.
                    if (!variables.contains(variableName)) {
                        exceptionCaught = true;
                        // Samples are strings even for numbers and booleans; names not declared as
                        // parameters and unrecognised types get an empty string.
                        if (variableTypes.containsKey(variableName)) {
                            String variableType = variableTypes.get(variableName);
                            if ("double".equals(variableType) || "long".equals(variableType) || "integer".equals(variableType)) {
                                dataModel.put(variableName, "1");
                            } else if ("boolean".equals(variableType)) {
                                dataModel.put(variableName, "true");
                            } else if ("localDate".equals(variableType)) {
                                dataModel.put(variableName, "2020-12-31");
                            } else if ("date".equals(variableType)) {
                                dataModel.put(variableName, "2020-12-31T12:30:00Z");
                            } else {
                                dataModel.put(variableName, "");
                            }
                        } else {
                            dataModel.put(variableName, "");
                        }
                        variables.add(variableName);
                    }
                }
            } while (exceptionCaught);
            return new TemplateValidationResult(variables, stringWriter.toString());

        } catch (ParseException e) {
            return new TemplateValidationResult(e.getLineNumber(), e.getColumnNumber(), e.getEditorMessage());

        } catch (TemplateException e) {
            // Template errors not handled by the retry loop, such as a failing built-in, end up
            // here with their position.
            return new TemplateValidationResult(e.getLineNumber(), e.getColumnNumber(), e.getMessageWithoutStackTop());

        } catch (IOException e) {
            return new TemplateValidationResult("Invalid template content");
        }
    }

    /**
     * path() yields a MissingNode rather than null for an absent field, so the null test only
     * matters for other callers.
     */
    protected boolean hasConfiguration(JsonNode configuration) {
        return configuration != null && !configuration.isMissingNode();
    }

    protected boolean hasAggregationDefinitions(JsonNode configuration) {
        // True when aggregationDefinitions is present and has at least one element.
        return !configuration.path("aggregationDefinitions").isMissingNode() && !configuration.path("aggregationDefinitions").isEmpty();
    }

    protected boolean returnsResult(JsonNode configuration) {
        // asBoolean(false) gives false when responseDefinition or returnResults is absent.
        return configuration.path("responseDefinition").path("returnResults").asBoolean(false);
    }

    /**
     * Result of one render: a valid result carries requiredVariables and jsonContent, an invalid
     * one carries validationMessage and, when known, lineNumber and columnNumber; the fields of
     * the other kind stay null.
     */
    protected static class TemplateValidationResult {

        protected Set<String> requiredVariables;
        protected String jsonContent;

        protected boolean valid;
        protected String validationMessage;

        protected Integer lineNumber;
        protected Integer columnNumber;

        public TemplateValidationResult(String validationMessage) {
            this.valid = false;
            this.validationMessage = validationMessage;
        }

        public TemplateValidationResult(Set<String> requiredVariables, String jsonContent) {
            this.valid = true;
            this.requiredVariables = requiredVariables;
            this.jsonContent = jsonContent;
        }

        public TemplateValidationResult(Integer lineNumber, Integer columnNumber, String validationMessage) {
            this(validationMessage);
            this.lineNumber = lineNumber;
            this.columnNumber = columnNumber;
        }
    }
}
