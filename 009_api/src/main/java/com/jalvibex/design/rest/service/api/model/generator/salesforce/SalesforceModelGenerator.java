/*
 * Turns a Salesforce object description into Flowable design models, all returned in one
 * ModelGeneratorResponse: a data dictionary, a service-registry data object, a REST service
 * definition, a form and an admin page. generateModels fetches the description through
 * SalesforceConnectionService and builds each model as a Jackson tree. The dictionary, data
 * object, form and admin page each have their own generate flag, and the service definition is
 * built together with the data object. The dictionary type is always built, because the form and
 * admin page steps read it back. The finished service's operations are inspected again to decide
 * whether the admin page shows a search box, and the settings' include list filters fields through
 * isContainedFieldName.
 */
package com.jalvibex.design.rest.service.api.model.generator.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.model.generator.BaseGenerator;
import com.jalvibex.design.rest.service.api.model.generator.EntityInfoResponse;
import com.jalvibex.design.rest.service.api.model.generator.FieldInfo;
import com.jalvibex.design.rest.service.api.model.generator.GeneratedModel;
import com.jalvibex.design.rest.service.api.model.generator.GeneratorMessage;
import com.jalvibex.design.rest.service.api.model.generator.ModelGeneratorResponse;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;

/**
 * Holds no per-call state beyond the injected mapper and connection service, so one instance can
 * serve repeated generateModels calls.
 */
public class SalesforceModelGenerator extends BaseGenerator {

    /**
     * Booleans sort false before true, so the ascending order puts id lookup fields at the end.
     * With fields Phone (plain), Email (required), Name (name field) and Id (id lookup), the
     * ascending result is Phone, Email, Name, Id, and generateModels reverses it to Id, Name,
     * Email, Phone. Reversing also makes ties on the flags fall in descending name order.
     */
    protected static final Comparator<FieldInfo> IMPORTANT_FIELDS_COMPARATOR = Comparator.comparing(FieldInfo::isIdLookupField)
            .thenComparing(FieldInfo::isNameField)
            .thenComparing(FieldInfo::getRequired)
            .thenComparing(FieldInfo::getName); // So most important field come last

    protected static String SEARCH_OPERATION_KEY = "search";
    protected static String SEARCH_INPUT_PARAMETER_NAME = "search";

    protected final ObjectMapper objectMapper;
    protected final SalesforceConnectionService salesforceConnectionService;

    public SalesforceModelGenerator(SalesforceConnectionService salesforceConnectionService,
                                    ObjectMapper objectMapper) {
        this.salesforceConnectionService = salesforceConnectionService;
        this.objectMapper = objectMapper;
    }

    /**
     * Runs the license check, fetches the object description, then builds the dictionary, data
     * object with service, form and admin page in that order. The admin page depends on the data
     * object and service already being in the response.
     */
    public ModelGeneratorResponse generateModels(SalesforceGeneratorSettings settings, LicenseCheckService licenseCheckService) {

        // Called before the describe request, so the Salesforce connection is used only after the
        // check has run.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.SALESFORCE });

        EntityInfoResponse objectDescribeResponse = salesforceConnectionService.describeSObject(settings);
        // Copied so that sorting leaves the describe response's own field list in its original
        // order. The operation and field-mapping builders below iterate that unsorted list, and
        // only the form and admin page receive the sorted copy.
        List<FieldInfo> sortedFieldInfos = new ArrayList<>(objectDescribeResponse.getFields());
        Collections.sort(sortedFieldInfos, IMPORTANT_FIELDS_COMPARATOR);
        Collections.reverse(sortedFieldInfos);

        String sObjectName = objectDescribeResponse.getEntityName();
        String sObjectNameLowerCased = SalesforceUtil.uncapitalizeFirstLetter(sObjectName);
        String sObjectLabel = objectDescribeResponse.getEntityLabel();
        ModelGeneratorResponse generatorResponse = new ModelGeneratorResponse();

        // Default keys all share one stem, so for a stem of account this gives
        // accountDataDictionary, and later accountDataObject, accountDataSource and accountForm.
        String dataDictionaryModelKey = settings.getDataDictionary().getModelKeyOrDefault("" + sObjectNameLowerCased + "DataDictionary");
        ObjectNode dataDictionaryDefinition = objectMapper.createObjectNode();

        dataDictionaryDefinition.put("name", sObjectLabel + " DataDictionary");
        dataDictionaryDefinition.put("key", dataDictionaryModelKey);

        ObjectNode dataDictionaryTypes = dataDictionaryDefinition.putObject("types");

        // Built even when the dictionary is not requested, because the form and admin page steps
        // read this type back out of dataDictionaryDefinition.
        generateDataDictionaryType(settings, dataDictionaryTypes, objectDescribeResponse);
        if (settings.getDataDictionary().isGenerate()) {
            generatorResponse.setDataDictionary(dataDictionaryDefinition);
        }

        if (settings.getDataObject().isGenerate()) {
            String dataObjectModelKey = settings.getDataObject().getModelKeyOrDefault("" + sObjectNameLowerCased + "DataObject");
            ObjectNode dataObjectDefinition = objectMapper.createObjectNode();

            dataObjectDefinition.put("key", dataObjectModelKey);
            dataObjectDefinition.put("name", sObjectLabel + " DataObject");
            dataObjectDefinition.put("dataObjectType", "serviceRegistryDataObject");
            dataObjectDefinition.put("sourceId", "flowableServiceRegistryDataSource");

            addPermissionNodes(dataObjectDefinition);

            ArrayNode fieldMappings = dataObjectDefinition.putArray("fieldMappings");

            // Falls back to Id when the describe response yields no lookup field. The same
            // fallback is repeated inside generateOperations, so both stay in step.
            FieldInfo lookupIdField = SalesforceUtil.findLookupIdField(objectDescribeResponse.getFields());

            String lookupIdFieldName;
            if (lookupIdField != null) {
                lookupIdFieldName = lookupIdField.getName();
            } else {
                lookupIdFieldName = "Id";
            }

            // The lookup id mapping is always the first entry, whichever branch below fills the
            // rest.
            ObjectNode lookupIdFieldMapping = fieldMappings.objectNode()
                    .put("name", lookupIdFieldName)
                    .put("lookupId", true);
            fieldMappings.add(lookupIdFieldMapping);

            // With a dictionary, the data object points at it by key and type name and carries
            // only the lookup mapping. Without one, every included field is copied in as its own
            // mapping.
            if (settings.getDataDictionary().isGenerate()) {
                dataObjectDefinition.put("referencedDataDictionaryModelKey", dataDictionaryDefinition.get("key").asText());
                dataObjectDefinition.put("dataDictionaryTypeName", sObjectName);
            } else {
                generateDataObjectFields(settings, objectDescribeResponse, fieldMappings, lookupIdFieldName);
            }

            String serviceModelKey = settings.getService().getModelKeyOrDefault("" + sObjectNameLowerCased + "DataSource");
            ObjectNode serviceDefinition = objectMapper.createObjectNode();

            serviceDefinition.put("type", "REST");
            serviceDefinition.put("lookupIdAutoGenerated", true);
            serviceDefinition.put("lookupId", lookupIdFieldName);
            serviceDefinition.put("key", serviceModelKey);
            serviceDefinition.put("name", "" + sObjectLabel + " DataSource");
            serviceDefinition.put("description", "Salesforce REST Data Source for " + sObjectLabel);
            serviceDefinition.put("referenceKey", dataObjectDefinition.get("key").asText());

            // A base URL in the settings wins over the one reported by the describe call.
            String baseUrl = StringUtils.isNotEmpty(settings.getBaseUrl()) ?  settings.getBaseUrl() : objectDescribeResponse.getRestApiBaseUrl();

            // Without a connected app client name, the service gets no config node at all, so
            // neither base URL nor token is set. The data object is then also not linked to the
            // service by key.
            if (!StringUtils.isEmpty(settings.getConnectedAppClientName())) {
                // The token is written as an expression string, so the client name is embedded
                // into the expression text here rather than resolved.
                String tokenStringForModel = String.format("${flwAuthTokenUtils.getAccessToken('%s')}", settings.getConnectedAppClientName());
                serviceDefinition.putObject("config")
                        .put("baseUrl", baseUrl)
                        .putObject("authorization")
                        .putObject("bearer")
                        .put("token", tokenStringForModel);

                dataObjectDefinition.put("referencedServiceDefinitionModelKey",  serviceDefinition.get("key").asText());
            }

            // Operations are always generated for the service, whether or not a connected app is
            // configured.
            generateOperations(settings, sObjectName, serviceDefinition.putArray("operations"), objectDescribeResponse);

            generatorResponse.setDataObject(dataObjectDefinition);
            generatorResponse.setService(serviceDefinition);

        }

        // Stays null when no form is generated, and that null is what the admin page generator
        // receives as its form key.
        String formKey = null;
        if (settings.getForm().isGenerate()) {
            formKey = settings.getForm().getModelKeyOrDefault("" + sObjectNameLowerCased + "Form");
            // path never returns null. A missing type yields a missing node, which fails isObject
            // and leads to the warning message instead of a form.
            JsonNode dataDictionaryType = dataDictionaryDefinition.path("types").path(sObjectName);
            if (dataDictionaryType.isObject()) {
                FormGenerator formGenerator = new FormGenerator(objectMapper);
                GeneratedModel generatedForm = formGenerator.generate(formKey, sObjectName + " Form", dataDictionaryType, sortedFieldInfos);
                if (generatedForm != null) {
                    generatorResponse.addForm(generatedForm.getModelKey(), generatedForm.getModelJsonNode());
                }

            } else {
                generatorResponse.addMessage(new GeneratorMessage("Could not generate form, because no Data Dictionary Type '" + sObjectName + "' found."));
            }
        }

        if (settings.getDataObject().isGenerate() && settings.getAdminPage().isGenerate()) {
            // Reads the key back from the response, so a key overridden in the settings is
            // honoured. With accountDataObject, the default page key becomes
            // accountDataObjectAdminPage.
            String dataObjectKey = generatorResponse.getDataObject().get("key").asText();
            String defaultPageKey = dataObjectKey + "AdminPage";
            String pageKey = settings.getAdminPage().getModelKeyOrDefault(defaultPageKey);
            JsonNode dataDictionaryType = dataDictionaryDefinition.path("types").path(sObjectName);
            // Writes into the caller's settings object. This must run after setService at 135,
            // because the check reads the service's operations.
            settings.getAdminPage().setShowDataTableSearch(showDataTableSearchOperation(generatorResponse));

            AdminPageGenerator adminPageGenerator = new AdminPageGenerator(objectMapper);
            GeneratedModel generatedModel = adminPageGenerator.generate(pageKey, dataObjectKey, formKey,
                    dataDictionaryType, sortedFieldInfos, settings);
            if (generatedModel != null) {
                generatorResponse.addPage(generatedModel.getModelKey(), generatedModel.getModelJsonNode());
            }
        }

        // Called last, once every model has been added to the response. It passes the base URL
        // from the settings, not the one resolved at 119.
        addGeneratorInfoToAllGeneratedModels(new GeneratorInfo(
                "Salesforce", settings.getApiVersion(), settings.getBaseUrl()), generatorResponse);

        return generatorResponse;

    }

    /**
     * Returns true only when the service has an operation keyed search whose input parameters
     * include an object named search. generateOperations adds that parameter only when a name
     * field produced a WHERE clause, so in practice this tracks whether the object has a name
     * field.
     */
    protected boolean showDataTableSearchOperation(ModelGeneratorResponse generatorResponse) {
        JsonNode searchOperation = SalesforceUtil.findNodeByAttributeStringValue(generatorResponse.getService().path("operations"), "key", SEARCH_OPERATION_KEY);

        if(searchOperation != null) {
            JsonNode searchParameter = SalesforceUtil.findNodeByAttributeStringValue(searchOperation.path("inputParameters"), "name", SEARCH_INPUT_PARAMETER_NAME);
            if(searchParameter != null && searchParameter.isObject()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gives the fixed group flowableUser query, create, delete and update rights on the
     * definition, plus owner and watcher links on each instance.
     */
    protected void addPermissionNodes(ObjectNode dataObjectDefinition) {
        ObjectNode definitionIdentityLinks = dataObjectDefinition.putObject("definitionIdentityLinks");

        definitionIdentityLinks.putObject("queryInstances").putArray("groups").add("flowableUser");
        definitionIdentityLinks.putObject("createInstances").putArray("groups").add("flowableUser");
        definitionIdentityLinks.putObject("deleteInstances").putArray("groups").add("flowableUser");
        definitionIdentityLinks.putObject("updateInstances").putArray("groups").add("flowableUser");

        ArrayNode identityInstanceLinks = dataObjectDefinition.putArray("instanceIdentityLinks");
        identityInstanceLinks.addObject().put("type", "owner").putArray("groups").add("flowableUser");
        identityInstanceLinks.addObject().put("type", "watcher").putArray("groups").add("flowableUser");
    }

    /**
     * Appends operations in a fixed order: lookup always, then delete, create and update as the
     * describe response's deleteable, createable and updateable flags allow, and search always
     * last.
     */
    protected void generateOperations(SalesforceGeneratorSettings settings, String sObject, ArrayNode operations, EntityInfoResponse salesforceDescribeResponse) {
        FieldInfo lookupIdField = SalesforceUtil.findLookupIdField(salesforceDescribeResponse.getFields());
        String lookupIdFieldLabel;
        String lookupIdFieldName;
        if (lookupIdField != null) {
            lookupIdFieldLabel = lookupIdField.getLabel();
            lookupIdFieldName = lookupIdField.getName();

        } else {
            lookupIdFieldLabel = sObject + " ID";
            lookupIdFieldName = "Id";
        }

        ObjectNode lookupOperation = operations.addObject();
        lookupOperation.put("key", "findById");
        lookupOperation.put("name", "Lookup");
        lookupOperation.put("type", "lookup");
        lookupOperation.put("description", "Lookup " + sObject + " by Id");
        // The lookup parameter name and URL placeholder stay Id even when another lookup field is
        // found. Only the display label follows that field.
        lookupOperation.putArray("inputParameters").addObject()
                .put("displayName", lookupIdFieldLabel)
                .put("name", "Id")
                .put("mappingName", "Id")
                .put("required", true)
                .put("type", "string");

        lookupOperation.putObject("config")
                .put("method", "GET")
                .put("url", "/sobjects/" + sObject + "/${Id}");

        if (salesforceDescribeResponse.isEntityDeleteable()) {
            ObjectNode deleteOperation = operations.addObject();
            deleteOperation.put("key", "delete");
            deleteOperation.put("name", "Delete");
            deleteOperation.put("type", "delete");
            deleteOperation.put("description", "Delete " + sObject + " by Id");

            // excludedFromBody keeps the id out of the request body, so it is used only to fill
            // the ${...} placeholder in the URL.
            deleteOperation.putArray("inputParameters").addObject()
                    .put("displayName", lookupIdFieldLabel)
                    .put("name", lookupIdFieldName)
                    .put("mappingName", lookupIdFieldName)
                    .put("required", true)
                    .put("type", "string")
                    .put("excludedFromBody", true);

            deleteOperation.putObject("config")
                    .put("method", "DELETE")
                    .put("url", "/sobjects/" + sObject + "/${" + lookupIdFieldName + "}");
        }

        // A null or empty include list means every field is used, as isContainedFieldName shows.
        List<String> fieldsToInclude = settings.getFieldsToInclude();

        if (salesforceDescribeResponse.isEntityCreateable()) {
            ObjectNode createOperation = operations.addObject();
            createOperation.put("key", "create");
            createOperation.put("name", "Create");
            createOperation.put("type", "create");
            createOperation.put("description", "Create new " + sObject);

            ArrayNode inputParameters = createOperation.putArray("inputParameters");
            // Unlike delete and update, the id parameter here is not marked required, and it is
            // kept out of the POST body.
            inputParameters.addObject()
                    .put("displayName", lookupIdFieldLabel)
                    .put("name", lookupIdFieldName)
                    .put("mappingName", lookupIdFieldName)
                    .put("type", "string")
                    .put("excludedFromBody", true);

            // The lookup field is skipped because it was already added above. Read-only fields are
            // still listed, so they stay visible, but are excluded from the body.
            salesforceDescribeResponse.getFields().forEach(field -> {
                String fieldName = field.getName();
                if (!fieldName.equals(lookupIdFieldName) && isContainedFieldName(fieldsToInclude, fieldName)) {

                    ObjectNode inputParameter = inputParameters.addObject();
                    inputParameter.put("displayName", field.getLabel());
                    inputParameter.put("name", fieldName);
                    inputParameter.put("mappingName", fieldName);

                    if (Boolean.TRUE.equals(field.getRequired())) {
                        inputParameter.put("required", true);
                    }

                    if (Boolean.TRUE.equals(field.getReadonly())) {
                        inputParameter.put("excludedFromBody", true);
                    }

                    String dataDictionaryType = SalesforceUtil.salesforceTypeToDataDictionaryType(field.getType());
                    inputParameter.put("type", dataDictionaryType);
                }
            });

            // Maps the response's id value back into the lookup field, but only when the call
            // succeeds.
            ArrayNode outputParameters = createOperation.putArray("outputParameters");
            outputParameters.addObject()
                    .put("mappingName", lookupIdFieldName)
                    .put("displayName", lookupIdFieldLabel)
                    .put("type", "string")
                    .put("name", "id")
                    .put("applyMappingConfig", "onSuccess");

            createOperation.putObject("config")
                    .put("method", "POST")
                    .put("url", "/sobjects/" + sObject);
        }

        if (salesforceDescribeResponse.isEntityUpdateable()) {
            ObjectNode updateOperation = operations.addObject();
            updateOperation.put("key", "update");
            updateOperation.put("name", "Update");
            updateOperation.put("type", "update");
            updateOperation.put("description", "Update " + sObject);

            ArrayNode inputParameters = updateOperation.putArray("inputParameters");

            inputParameters.addObject()
                    .put("displayName", lookupIdFieldLabel)
                    .put("name", lookupIdFieldName)
                    .put("mappingName", lookupIdFieldName)
                    .put("required", true)
                    .put("type", "string")
                    .put("excludedFromBody", true);

            updateOperation.putObject("config")
                    .put("method", "PATCH")
                    .put("url", "/sobjects/" + sObject + "/${" + lookupIdFieldName + "}");

            // No field is marked required here, unlike create, so an update can send any subset of
            // fields.
            salesforceDescribeResponse.getFields().forEach(field -> {
                String fieldName = field.getName();
                if (!fieldName.equals(lookupIdFieldName) && isContainedFieldName(fieldsToInclude, fieldName)) {

                    ObjectNode inputParameter = inputParameters.addObject();
                    inputParameter.put("displayName", field.getLabel());
                    inputParameter.put("name", fieldName);
                    inputParameter.put("mappingName", fieldName);

                    String dataDictionaryType = SalesforceUtil.salesforceTypeToDataDictionaryType(field.getType());
                    inputParameter.put("type", dataDictionaryType);

                    if (Boolean.TRUE.equals(field.getReadonly())) {
                        inputParameter.put("excludedFromBody", true);
                    }

                }
            });


            // Applies the id mapping on every outcome, whereas create applies it only on success.
            ArrayNode outputParameters = updateOperation.putArray("outputParameters");
            outputParameters.addObject()
                    .put("mappingName", lookupIdFieldName)
                    .put("displayName", lookupIdFieldLabel)
                    .put("type", "string")
                    .put("name", "id")
                    .put("applyMappingConfig", "always");
        }

        List<FieldInfo> fields = salesforceDescribeResponse.getFields();

        FieldInfo nameField = SalesforceUtil.findNameField(fields);
        FieldInfo createdDataField = SalesforceUtil.findFieldByName(fields, "CreatedDate");

        // Objects with fewer than 10 fields get an explicit column list. Any larger object uses
        // the FIELDS(All) shorthand, so 9 fields are listed by name and 10 are not.
        String selectFields = "FIELDS(All)";
        if (fields.size() < 10) {
            selectFields = fields.stream()
                    .map(FieldInfo::getName)
                    .collect(Collectors.joining(","));
        }

        // Orders by the name field when there is one, otherwise by CreatedDate, otherwise leaves
        // the order unspecified.
        String orderByClause = "";
        if (nameField != null) {
            orderByClause = "ORDER BY " + nameField.getName();
        } else if (createdDataField != null) {
            orderByClause = "ORDER BY " + createdDataField.getName();
        }

        String whereClause = "";
        if (nameField != null) {
            // %25 is the URL-encoded percent sign, needed because the query travels in the URL. It
            // decodes to LIKE '%text%', a contains-match on the name field.
            whereClause = "WHERE " + nameField.getName() + " LIKE '%25${search}%25'";
        }

        // The prefix and suffix spaces separate the clauses from FROM and LIMIT. If both clauses
        // are empty, the result is just two spaces.
        String whereOrderByClauseJoined = Stream.of(whereClause, orderByClause)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.joining(" ", " ", " "));

        // For Contact with fields Id, Name and Email, this yields SELECT Id,Name,Email FROM
        // Contact WHERE Name LIKE '%25${search}%25' ORDER BY Name LIMIT ${size} OFFSET ${start}.
        String queryString = String.format("SELECT %s FROM %s%sLIMIT ${size} OFFSET ${start}", selectFields, sObject, whereOrderByClauseJoined);

        ObjectNode searchOperation = operations.addObject();
        searchOperation.put("key", SEARCH_OPERATION_KEY);
        searchOperation.put("name", "Search");
        searchOperation.put("type", "search");

        ArrayNode arrayNode = searchOperation.putArray("inputParameters");

        // Used both as the size default and in its description text, so the two cannot disagree.
        int defaultPageSize = 25;
        arrayNode.addObject()
                .put("displayName", "Page Size")
                .put("name", "size")
                .put("mappingName", "size")
                .put("required", false)
                .put("type", "integer")
                .put("description", "The number of " + sObject + "s returned per page. Default is " + defaultPageSize + ".")
                .put("defaultValue", defaultPageSize);

        arrayNode.addObject()
                .put("displayName", "Page Offset")
                .put("name", "start")
                .put("mappingName", "start")
                .put("required", false)
                .put("type", "integer")
                .put("description", "The offset of the first " + sObject + " returned in the page. Offset is the number of records to skip before returning the results.")
                .put("defaultValue", 0);

        // A search input parameter is only added if there is a where clause
        if(!StringUtils.isEmpty(whereClause)) {
            // Its name must equal SEARCH_INPUT_PARAMETER_NAME, because
            // showDataTableSearchOperation looks it up by that name. Its default is an expression
            // rather than a literal.
            arrayNode.addObject()
                    .put("displayName", "Search Text")
                    .put("name", SEARCH_INPUT_PARAMETER_NAME)
                    .put("mappingName", SEARCH_INPUT_PARAMETER_NAME)
                    .put("required", false)
                    .put("defaultValue", "${''}")
                    .put("type", "string")
                    .put("description", "The optional searchText for the search operation.");
        }

        // Left empty, and outputPath /records picks the record array out of the query response.
        searchOperation.putArray("outputParameters");

        searchOperation.put("description", "A SOQL query. See https://developer.salesforce.com/docs/atlas.en-us.soql_sosl.meta/soql_sosl/sforce_api_calls_soql.htm");
        searchOperation.putObject("config")
                .put("method", "GET")
                .put("outputPath", "/records")
                .put("url", "/query/?q=" + queryString);

    }

    /**
     * Treats a null or empty include list as "include everything", and otherwise requires an
     * exact, case-sensitive name match.
     */
    protected static boolean isContainedFieldName(List<String> fieldsToInclude, String fieldName) {
        return fieldsToInclude == null || fieldsToInclude.isEmpty() || fieldsToInclude.contains(fieldName);
    }

    /**
     * Adds one object type, keyed by the entity name, whose properties come from the included
     * fields. The type label is taken from the settings' object name rather than from the describe
     * label.
     */
    protected void generateDataDictionaryType(SalesforceGeneratorSettings settings, ObjectNode dataDictionaryTypes, EntityInfoResponse salesforceDescribeResponse) {
        ObjectNode sObjectTypeNode = dataDictionaryTypes.putObject(salesforceDescribeResponse.getEntityName());
        ObjectNode sObjectTypePropertiesNode = sObjectTypeNode.putObject("properties");
        sObjectTypeNode.put("label", settings.getsObjectName());
        sObjectTypeNode.put("type", "object");

        salesforceDescribeResponse.getFields().forEach(field -> {
            String fieldName = field.getName();
            String salesforceFieldType = field.getType();

            if (isContainedFieldName(settings.getFieldsToInclude(), fieldName)) {
                String dataDictionaryType = SalesforceUtil.salesforceTypeToDataDictionaryType(salesforceFieldType);
                ObjectNode propertiesNode = sObjectTypePropertiesNode.putObject(fieldName);

                String fieldLabel = field.getLabel();
                String description = field.getDescription();

                propertiesNode.put("label", fieldLabel);

                // Null descriptions are left out here, whereas generateDataObjectFields writes
                // them as JSON null.
                if (description != null) {
                    propertiesNode.put("description", description);
                }

                propertiesNode.put("type", dataDictionaryType);

                if (Boolean.TRUE.equals(field.getRequired())) {
                    propertiesNode.put("required", true);
                }

                // maxLength is only recorded for string-typed properties with a positive length,
                // so 0 or a negative value adds no constraints node.
                if ("string".equalsIgnoreCase(dataDictionaryType) && field.getMaxLength() > 0) {
                    getOrSetObjectNode(propertiesNode, "constraints").put("maxLength", field.getMaxLength());
                }
            }
        });
    }

    /**
     * Id lookup fields pass the filter even when absent from the include list. The field named
     * lookupIdName is still skipped, because generateModels already added its mapping with
     * lookupId set.
     */
    protected void generateDataObjectFields(SalesforceGeneratorSettings settings, EntityInfoResponse salesforceDescribeResponse,
            ArrayNode dataObjectFieldMappings, String lookupIdName) {
        salesforceDescribeResponse.getFields().forEach(field -> {
            String fieldName = field.getName();
            String salesforceFieldType = field.getType();

            if (field.isIdLookupField() || isContainedFieldName(settings.getFieldsToInclude(), fieldName)) {

                String fieldLabel = field.getLabel();
                String description = field.getDescription();

                if (dataObjectFieldMappings != null && !lookupIdName.equals(fieldName)) {

                    ObjectNode fieldMapping = dataObjectFieldMappings.addObject();

                    fieldMapping.put("name", fieldName);
                    fieldMapping.put("label", fieldLabel);
                    // Jackson stores a null description as a JSON null entry rather than omitting
                    // the key.
                    fieldMapping.put("description", description);

                    String dataDictionaryType = SalesforceUtil.salesforceTypeToDataDictionaryType(salesforceFieldType);
                    // Converts in two steps, from the Salesforce type to the dictionary type and
                    // then to the data object type, so both mappings stay consistent.
                    String dataObjectType = SalesforceUtil.dataDictionaryTypeToDataObjectType(dataDictionaryType);

                    fieldMapping.put("type", dataObjectType);

                }

            }
        });
    }

    /**
     * Reuses an existing child object so repeated calls add to one node. It throws
     * FlowableException if the name is already taken by a value that is not an object.
     */
    protected ObjectNode getOrSetObjectNode(ObjectNode propertiesNode, String name) {
        JsonNode jsonNode = propertiesNode.get(name);
        if(jsonNode != null) {
            if(jsonNode instanceof ObjectNode == false) {
                throw new FlowableException("Expected '" + name + "' to be an ObjectNode");
            }
            return (ObjectNode) jsonNode;
        } else {
            return propertiesNode.putObject(name);
        }
    }
}
