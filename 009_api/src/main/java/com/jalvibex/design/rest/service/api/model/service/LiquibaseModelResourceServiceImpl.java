/*
 * Builds a Liquibase XML changelog from content that is either literal text or an object listing
 * service definition keys. For an object, the workspace is resolved and the referenced service
 * models are loaded with their content, including shared and system workspace models, then sorted
 * by key. generateChangeLog then creates a DatabaseChangeLog with per-database type properties. It
 * adds one change set per service table and one per relation join table, and serializes the
 * result. Column types are written as property placeholders, so one changelog fits both MSSQL and
 * other databases.
 */
package com.jalvibex.design.rest.service.api.model.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.liquibase.converter.LiquibaseXmlConverter;
import com.jalvibex.design.liquibase.model.ChangeSet;
import com.jalvibex.design.liquibase.model.Column;
import com.jalvibex.design.liquibase.model.CreateIndex;
import com.jalvibex.design.liquibase.model.CreateTable;
import com.jalvibex.design.liquibase.model.DatabaseChangeLog;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.stereotype.Service;

@Service
public class LiquibaseModelResourceServiceImpl extends BaseModelResource implements LiquibaseModelResourceService {

    public LiquibaseModelResourceServiceImpl(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
        ModelService modelService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
    }

    @Override
    public String createLiquibaseContent(String workspaceId, String modelKey, JsonNode content) {
        if (content.isTextual()) {
            // Text content is taken as a finished changelog and returned as is.
            return content.textValue();
        }
        
        if (content.isObject()) {
            JsonNode serviceDefinitionReferences = content.path("serviceDefinitionReferences");
            // isEmpty checks for a size of 0, so a missing field, an empty array and a scalar
            // value all fail here. Only a non-empty object reaches the array check below.
            if (serviceDefinitionReferences.isEmpty()) {
                throw new FlowableIllegalArgumentException("serviceDefinitionReferences must be provided when creating liquibase content using an object node");
            }
            if (!serviceDefinitionReferences.isArray()) {
                throw new FlowableIllegalArgumentException("serviceDefinitionReferences must be an array of service definition keys when creating liquibase content using an object node");
            }
            
            // The set collapses duplicate keys. asText turns a non-text element into its text
            // form, so the number 5 becomes "5".
            Set<String> serviceDefinitionReferenceKeys = new HashSet<>();
            for (JsonNode reference : serviceDefinitionReferences) {
                serviceDefinitionReferenceKeys.add(reference.asText());
            }
            
            Workspace workspace = workspaceResourceService.createWorkspaceQuery()
                .id(workspaceId)
                .singleResult();
            
            // A key with no matching service model is not reported; it just adds no change set.
            List<Model> serviceDefinitionModels = createModelQuery(workspace)
                    .keys(serviceDefinitionReferenceKeys)
                    .modelType(ModelType.service)
                    .includeSharedWorkspaceModels()
                    .includeSystemWorkspaceModels()
                    .includeContent()
                    .list();
            
            // Needed so the contents are stored in a consistent manner
            serviceDefinitionModels.sort(Comparator.comparing(BaseModel::getKey, String.CASE_INSENSITIVE_ORDER));
            
            // Because of the case-insensitive sort, keys "Orders" and "customer" come out as
            // customer, then Orders, whatever order the query returned them in.
            return generateChangeLog(modelKey, serviceDefinitionModels);
        }
        
        // Arrays, numbers, booleans and JSON null end up here, with the node type in the message.
        throw new FlowableIllegalArgumentException("Content type " + content.getNodeType() + " is not supported");
    }
    
    protected String generateChangeLog(String modelKey, List<Model> serviceDefinitionModels) {
        DatabaseChangeLog dbChangeLog = createDefaultChangeLog(modelKey);
        
        List<String> serviceDefinitionModelKeys = new ArrayList<>(serviceDefinitionModels.size());
        
        for (Model serviceDefinitionModel : serviceDefinitionModels) {
            serviceDefinitionModelKeys.add(serviceDefinitionModel.getKey());
            // Each model's first change set id is one more than the number of change sets so far.
            // This keeps ids unique across the log, since all share one author. For example, a
            // first model with two join tables takes ids 1, 2 and 3, so the next model starts at
            // 4.
            List<ChangeSet> changeSets = createChangeSets(dbChangeLog.getChangeSets().size() + 1, serviceDefinitionModel);
            dbChangeLog.getChangeSets().addAll(changeSets);
        }

        // The keys keep the sorted order, e.g. "customer,Orders". With no models the property is
        // an empty string.
        String serviceDefinitionModelKeyProperty = String.join(",", serviceDefinitionModelKeys);
        dbChangeLog.addProperty("serviceDefinitionReferences", serviceDefinitionModelKeyProperty);
        return new String(new LiquibaseXmlConverter().convertToXml(dbChangeLog));
    }

    /**
     * Each type property is defined twice, once for mssql and once as the general value. This lets
     * the ${varchar.type} and ${datetime.type} placeholders from asLiquibaseColumnType resolve to
     * nvarchar and datetime2 on MSSQL, and to varchar and datetime elsewhere.
     */
    protected DatabaseChangeLog createDefaultChangeLog(String modelKey) {
        DatabaseChangeLog dbChangeLog = new DatabaseChangeLog();
        dbChangeLog.setLogicalFilePath(modelKey);
        
        dbChangeLog.addDbmsProperty("datetime.type", "datetime2", "mssql");
        dbChangeLog.addProperty("datetime.type", "datetime");
        
        dbChangeLog.addDbmsProperty("varchar.type", "nvarchar", "mssql");
        dbChangeLog.addProperty("varchar.type", "varchar");

        return dbChangeLog;
    }
    
    protected List<ChangeSet> createChangeSets(int id, Model serviceDefinitionModel) {
        List<ChangeSet> changeSets = new ArrayList<>();
        JsonNode serviceModelJsonNode = serviceDefinitionModel.getModelJsonNode();
        
        // Every change set uses the same author, so the ids passed in alone must keep them apart.
        ChangeSet changeSet = new ChangeSet(String.valueOf(id), "flowable");
        changeSet.addCreateTable(createCreateTables(serviceModelJsonNode));
        changeSets.add(changeSet);
        
        List<CreateTable> createJoinTables = createJoinTablesIfNeeded(serviceModelJsonNode);
        for (int i = 0; i < createJoinTables.size(); i++) {
            CreateTable createJoinTable = createJoinTables.get(i);
            // Join tables follow the main table with consecutive ids: for id 4 and two join tables
            // they get 5 and 6.
            ChangeSet createJoinTableChangeSet = new ChangeSet(String.valueOf(id + i + 1), "flowable");
            createJoinTableChangeSet.addCreateTable(createJoinTable);
            
            // we create indices for every column in the join table
            for (int j = 0; j <  createJoinTable.getColumns().size(); j++) {
                Column column = createJoinTable.getColumns().get(j);
                createJoinTableChangeSet.addCreateIndex(new CreateIndex(
                        "FLW_IDX_" + createJoinTable.getName() + (j + 1),
                        createJoinTable.getName(),
                        Collections.singletonList(column.getName())));
            }
            
            changeSets.add(createJoinTableChangeSet);
        }
        
        return changeSets;
    }

    protected CreateTable createCreateTables(JsonNode serviceModelJsonNode) {
        // asText on a missing field yields an empty string, so a service with no tableName is
        // rejected.
        String tableName = serviceModelJsonNode.path("tableName").asText();
        if (StringUtils.isEmpty(tableName)) {
            throw new FlowableException("Only service definitions with a database mapping are supported");
        }
        
        CreateTable createTable = new CreateTable(tableName);
        
        String lookupId = serviceModelJsonNode.path("lookupId").asText();
        
        for (JsonNode columnMapping : serviceModelJsonNode.path("columnMappings")) {
            String dataObjectFieldName = columnMapping.path("name").asText();
            if (Objects.equals(dataObjectFieldName, lookupId)) {
                // The lookup field becomes the primary key and is always typed STRING, whatever
                // type its mapping declares.
                createTable.addPrimaryColumn(columnMapping.path("columnName").asText(), asLiquibaseColumnType("STRING"));
            } else if(!columnMapping.has("relation")) {
                createTable.addColumn(createColumn(columnMapping));
            }
        }
        
        return createTable;
    }

    protected List<CreateTable> createJoinTablesIfNeeded(JsonNode serviceModelJsonNode) {
        List<CreateTable> result = new ArrayList<>();
        
        for (JsonNode columnMapping : serviceModelJsonNode.path("columnMappings")) {
            JsonNode relationInfo = columnMapping.get("relation");
            // get returns null when the field is absent; the other checks also skip an explicit
            // JSON null.
            if (relationInfo != null && !relationInfo.isNull() && !relationInfo.isMissingNode()) {
                String joinTableName = relationInfo.path("joinTableName").asText();
                String owningColumnName = relationInfo.path("owningColumnName").asText();
                String referenceColumnName = relationInfo.path("referenceColumnName").asText();
                
                CreateTable relatedCreateTable = new CreateTable(joinTableName);
                // Both join columns hold string ids, so they share the STRING type, which resolves
                // to ${varchar.type}(255).
                relatedCreateTable.addColumn(owningColumnName, asLiquibaseColumnType("STRING"));
                relatedCreateTable.addColumn(referenceColumnName, asLiquibaseColumnType("STRING"));
                relatedCreateTable.setAddExistsPreCondition(true);
                
                result.add(relatedCreateTable);
            }
        }
        
        return result;
    }
    
    protected Column createColumn(JsonNode columnMapping) {
        String columnName = columnMapping.path("columnName").asText();
        Column column = new Column(columnName);

        String type = columnMapping.path("type").asText();
        
        // A mapping without a type gives a column with no type set, instead of the error
        // asLiquibaseColumnType would raise for an empty string.
        if (StringUtils.isNotEmpty(type)) {
            column.setType(asLiquibaseColumnType(type));
        }
        
        return column;
    }
    
    protected String asLiquibaseColumnType(String fieldMappingType) {
        // The match ignores case, so "long" gives bigint and "date" gives ${datetime.type}(6),
        // which is datetime2(6) on MSSQL. Any name not listed, including an empty one, falls
        // through to the exception.
        switch(fieldMappingType.toUpperCase()) {
            case "STRING":
                return "${varchar.type}(255)";
            case "INT":
                return "integer";
            case "LONG":
                return "bigint";
            case "DOUBLE":
                return "double";
            case "BOOLEAN":
                return "bool";
            case "DATE":
                return "${datetime.type}(6)";
            case "LOCAL-DATE":
                return "date";
            case "JSON":
                return "longtext";
        }
        
        throw new FlowableIllegalArgumentException("Unknown field mapping type: " + fieldMappingType);
    }

}
