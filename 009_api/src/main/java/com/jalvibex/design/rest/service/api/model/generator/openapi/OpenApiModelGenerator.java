/*
 * Turns an OpenAPI specification, read from a location or from source text, into service and data
 * dictionary models. Both entry points parse with the options from createParseOptions and pass the
 * result to getModelGeneratorResponse. That method rejects an unreadable spec, runs
 * generateModels, then stamps every produced model with generator info naming OpenAPI, the spec's
 * info version and the source URL. generateModels builds the service first so the data dictionary
 * can borrow its key, name and used types. SchemaTypeInfo and ParameterInfo pair a possibly
 * referencing schema or parameter with its resolved form, preferring the resolved values.
 */
package com.jalvibex.design.rest.service.api.model.generator.openapi;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.rest.service.api.model.generator.BaseGenerator;
import com.jalvibex.design.rest.service.api.model.generator.ModelGeneratorResponse;

import io.swagger.parser.OpenAPIParser;
import io.swagger.v3.core.util.RefUtils;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.parser.core.models.ParseOptions;
import io.swagger.v3.parser.core.models.SwaggerParseResult;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public class OpenApiModelGenerator extends BaseGenerator {


    protected final ObjectMapper objectMapper;

    /**
     * The mapper is passed on to each sub-generator created in generateModels.
     */
    public OpenApiModelGenerator(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public ModelGeneratorResponse generateForOpenApiUrl(OpenApiGeneratorSettings generatorSettings, String openApiUrl) {

        ParseOptions parseOptions = createParseOptions();
        // readLocation loads the spec from the given location, and the same string is later
        // recorded as the models' sourceUrl.
        SwaggerParseResult parseResult = new OpenAPIParser().readLocation(openApiUrl, null, parseOptions);

        return getModelGeneratorResponse(generatorSettings, openApiUrl, parseResult);
    }

    public ModelGeneratorResponse generateForOpenApiSource(OpenApiGeneratorSettings generatorSettings, String openApiSource) {
        ParseOptions parseOptions = createParseOptions();
        SwaggerParseResult parseResult = new OpenAPIParser().readContents(openApiSource, null, parseOptions);

        // Inline source has no URL, so the null here keeps the sourceUrl key out of the generator
        // info.
        return getModelGeneratorResponse(generatorSettings, null, parseResult);
    }

    private ModelGeneratorResponse getModelGeneratorResponse(OpenApiGeneratorSettings generatorSettings, String openApiUrl, SwaggerParseResult parseResult) {
        OpenAPI openAPI = parseResult.getOpenAPI();

        // The parser reports problems as messages instead of throwing; a null OpenAPI means
        // nothing usable was read, so those messages go into the exception text.
        if (openAPI == null) {
            throw new FlowableIllegalArgumentException("Unable to parse OpenAPI Spec: " + parseResult.getMessages());
        }

        ModelGeneratorResponse response = generateModels(generatorSettings, openAPI);

        // A spec without an info section gives a null version, which addGeneratorInfo then omits.
        String openApiSpecVersion = openAPI.getInfo() != null ? openAPI.getInfo().getVersion() : null;

        addGeneratorInfoToAllGeneratedModels(new GeneratorInfo("OpenAPI", openApiSpecVersion, openApiUrl), response);

        return response;
    }

    /**
     * References are left unresolved, so $ref entries remain in the parsed model; combinators such
     * as allOf are resolved, and inline schemas are flattened with camel-case naming.
     */
    protected ParseOptions createParseOptions() {
        ParseOptions parseOptions = new ParseOptions();
        parseOptions.setResolve(false);
        parseOptions.setResolveCombinators(true);
        parseOptions.setFlatten(true);
        parseOptions.setCamelCaseFlattenNaming(true);
        return parseOptions;
    }

    /**
     * Writes defaults back into the caller's settings objects, so a reused settings instance keeps
     * the keys, name and type list chosen by an earlier run. Only the service and data dictionary
     * are set here; the data object, forms and pages stay empty.
     */
    protected ModelGeneratorResponse generateModels(OpenApiGeneratorSettings generatorSettings, OpenAPI openApi) {
        ModelGeneratorResponse response = new ModelGeneratorResponse();

        OpenApiToServiceGenerator.Result serviceGenerationResult = null;

        OpenApiGeneratorSettings.ServiceModelSettings serviceModelSettings = generatorSettings.getService();
        if (serviceModelSettings.isGenerate()) {
            if (StringUtils.isEmpty(serviceModelSettings.getModelKey())) {
                // Default key when none is given; the key is then read back from the settings for
                // the generator call.
                serviceModelSettings.setModelKey("openApiService");
            }

            serviceGenerationResult = new OpenApiToServiceGenerator(objectMapper, serviceModelSettings)
                    .generateServiceDefinition(serviceModelSettings.getModelKey(), openApi, response);

            ObjectNode serviceDefinition = serviceGenerationResult.getModelDefinition();

            response.setService(serviceDefinition);
        }

        OpenApiGeneratorSettings.DataDictionaryModelSettings dataDictionarySettings = generatorSettings.getDataDictionary();
        if (dataDictionarySettings.isGenerate()) {
            // Derived defaults: a service result with key "petService" and name "Pet Service"
            // yields data dictionary key "petServiceTypes" and name "Pet Service Types".
            if (serviceGenerationResult != null) {
                if (StringUtils.isEmpty(dataDictionarySettings.getModelKey())) {
                    dataDictionarySettings.setModelKey(serviceGenerationResult.getModelKey() + "Types");
                }
                if (StringUtils.isEmpty(dataDictionarySettings.getModelName())) {
                    dataDictionarySettings.setModelName(serviceGenerationResult.getModelName() + " Types");
                }
                if (dataDictionarySettings.isOnlyUsedTypesInService()) {
                    dataDictionarySettings.setDataTypesInclude(serviceGenerationResult.getUsedTypes());
                }

            } else {
                // Without a service result only the key gets a default; the model name stays as
                // given, possibly null.
                if (StringUtils.isEmpty(dataDictionarySettings.getModelKey())) {
                    dataDictionarySettings.setModelKey("openApiDataDictionary");
                }
            }

            OpenApiToDataDictionaryGenerator.Result dataDictionaryGeneratorResult = new OpenApiToDataDictionaryGenerator(objectMapper, dataDictionarySettings)
                    .generateDataDictionary(openApi, response);

            response.setDataDictionary(dataDictionaryGeneratorResult.getModelDefinition());
        }

        return response;
    }

    /**
     * Wraps a schema that may be a $ref together with its resolved target; getSchema and
     * getDescription read the resolved schema first and fall back to the reference.
     */
    public static class SchemaTypeInfo {

        protected final Schema<?> schemaRef;
        protected final Schema<?> resolvedSchema;

        public SchemaTypeInfo(Schema<?> schemaRef, Schema<?> resolvedSchema) {
            // Only the reference is required; resolvedSchema may be null, in which case every
            // lookup uses schemaRef.
            if (schemaRef == null) {
                throw new FlowableIllegalArgumentException("Schema must not be null");
            }

            this.schemaRef = schemaRef;
            this.resolvedSchema = resolvedSchema;
        }

        public Schema<?> getSchema() {
            return resolvedSchema != null ? resolvedSchema : schemaRef;
        }

        public String getTypeReference() {
            if (schemaRef != null) {
                return schemaRef.get$ref();
            } else {
                return null;
            }
        }

        /**
         * Simple name taken from the reference via RefUtils, e.g. "#/components/schemas/Pet" gives
         * "Pet"; a schema without $ref gives an empty string rather than null.
         */
        public String getTypeSimpleName() {
            String typeRef = getTypeReference();
            if (typeRef != null) {
                return Objects.toString(RefUtils.extractSimpleName(typeRef).getLeft(), "");
            } else {
                return "";
            }
        }

        /**
         * Checks the required list of the resolved schema only; a missing list counts as not
         * required.
         */
        public boolean isRequiredProperty(String name) {
            List<String> requiredProperties = getSchema().getRequired();
            if (requiredProperties != null) {
                return requiredProperties.contains(name);
            } else {
                return false;
            }
        }

        /**
         * Uses the resolved schema's description unless it is null or empty, then the reference's
         * own, which may be null.
         */
        public String getDescription() {
            Schema<?> schema = getSchema();

            if (!StringUtils.isEmpty(schema.getDescription())) {
                return schema.getDescription();
            }

            return schemaRef.getDescription();
        }

        public boolean isArray() {
            return SchemaTypeHelper.isArray(getSchema());
        }

        public boolean isStructure() {
            return SchemaTypeHelper.isStructure(getSchema());
        }
    }

    /**
     * Same pairing for parameters: each getter takes the resolved parameter's value and falls back
     * to the reference's when it is null, or, for strings, also when it is empty.
     */
    public static class ParameterInfo {

        protected final Parameter ref;
        protected final Parameter resolved;

        public ParameterInfo(Parameter ref, Parameter resolved) {
            if (ref == null) {
                throw new FlowableIllegalArgumentException("Parameter must not be null");
            }

            this.ref = ref;
            this.resolved = resolved;
        }

        public Parameter getParameter() {
            return resolved != null ? resolved : ref;
        }

        /**
         * An unnamed parameter takes the simple name of its reference, e.g.
         * "#/components/parameters/limit" gives "limit".
         */
        public String getParameterName() {
            String parameterName = getParameter().getName();
            if (StringUtils.isEmpty(parameterName)) {
                parameterName = Objects.toString(RefUtils.extractSimpleName(ref.get$ref()).getLeft(), "");
            }
            return parameterName;
        }

        public String getDescription() {
            return StringUtils.defaultIfEmpty(getParameter().getDescription(), ref.getDescription());
        }

        public Boolean getRequired() {
            Boolean required = getParameter().getRequired();
            return required != null ? required : ref.getRequired();
        }

        public String getIn() {
            return StringUtils.defaultIfEmpty(getParameter().getIn(), ref.getIn());
        }

        public Parameter.StyleEnum getStyle() {
            Parameter.StyleEnum style = getParameter().getStyle();
            return style != null ? style : ref.getStyle();
        }

        public Schema<?> getSchema() {
            Schema<?> schema = getParameter().getSchema();
            return schema != null ? schema : ref.getSchema();
        }

        public Content getContent() {
            Content content = getParameter().getContent();
            return content != null ? content : ref.getContent();
        }

        /**
         * Unlike getParameterName, returns the raw name with no fallback to the reference.
         */
        public String getName() {
            return getParameter().getName();
        }
    }
}
