/*
 * Builds the JSON model of an admin page for one data object and wraps it in a GeneratedModel of
 * type page. The page has two rows: a heading row with an HTML title, and a row with a data table
 * that runs a search operation on the data object. generate first derives up to five table columns
 * from the data dictionary type, then has createPageModel lay out both rows. Last, when a form key
 * is given, it patches the table's settings to turn on view, create and edit with that form.
 */
package com.jalvibex.design.rest.service.api.model.generator.salesforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.rest.service.api.model.generator.FieldInfo;
import com.jalvibex.design.rest.service.api.model.generator.GeneratedModel;

import java.util.List;

public class AdminPageGenerator {

    protected final ObjectMapper objectMapper;

    public AdminPageGenerator(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public GeneratedModel generate(String pageKey, String dataObjectKey, String dataObjectDataTableFormKeyReference,
            JsonNode dataDictionaryType, List<FieldInfo> sortedFieldInfos, SalesforceGeneratorSettings settings) {

        String pageName = settings.getsObjectName() + " Admin Page";

        // A dictionary type that is not a JSON object, null included, gives an empty column array,
        // so the table is still emitted but has no columns.
        ArrayNode tableColumns;
        if (dataDictionaryType instanceof ObjectNode) {
            tableColumns = generateTableColumns((ObjectNode) dataDictionaryType, sortedFieldInfos);
        } else {
            tableColumns = objectMapper.createArrayNode();
        }

        ObjectNode pageModel = createPageModel(pageKey, pageName, dataObjectKey, "search", tableColumns, settings);

        if (dataObjectDataTableFormKeyReference != null) {
            // This path only resolves because createPageModel puts the data table as the first
            // column of the second row; moving that component means changing this path too.
            ObjectNode extraSettings = (ObjectNode) pageModel.at("/rows/1/cols/0/extraSettings");
            // The same form key serves view, create and edit, and each is enabled here;
            // populateDataObjectTableComponentCol left all three off.
            extraSettings.put("dataObjectDataTableViewFormKey", dataObjectDataTableFormKeyReference);
            extraSettings.put("dataObjectDataTableEnableView", true);
            extraSettings.put("dataObjectDataTableCreateFormKey", dataObjectDataTableFormKeyReference);
            extraSettings.put("dataObjectDataTableEnableCreate", true);
            extraSettings.put("dataObjectDataTableEditFormKey", dataObjectDataTableFormKeyReference);
            extraSettings.put("dataObjectDataTableEnableEdit", true);
        }

        return new GeneratedModel(pageKey, pageName, pageModel, ModelType.page);
    }

    /**
     * Columns follow the order of sortedFieldInfos. Only the first five entries are checked, and
     * an entry with no matching dictionary property is dropped without a replacement. With seven
     * fields where the second has no property, fields 1, 3, 4 and 5 give four columns.
     */
    protected ArrayNode generateTableColumns(ObjectNode dataDictionaryType, List<FieldInfo> sortedFieldInfos) {
        JsonNode dataDictionaryProperties = dataDictionaryType.path("properties");
        ArrayNode tableColumns = objectMapper.createArrayNode();

        for (int i = 0; i < Math.min(5, sortedFieldInfos.size()); i++) {
            FieldInfo fieldInfo = sortedFieldInfos.get(i);
            // path("properties") returns a missing node rather than null when absent, and that
            // node is not an ObjectNode, so no columns are produced.
            if (dataDictionaryProperties instanceof ObjectNode properties) {
                String name = fieldInfo.getName();
                JsonNode propertyNode = properties.get(name);
                if (propertyNode != null) {
                    // The dictionary label wins; the FieldInfo label is used only when the
                    // property has no label value.
                    String label = propertyNode.path("label").asText(fieldInfo.getLabel());

                    ObjectNode column = objectMapper.createObjectNode();
                    column.put("label", label);
                    // The property name serves as both column id and accessor, so the column reads
                    // the record attribute of that name.
                    column.put("id", name);
                    column.put("accessor", name);
                    column.put("alignment", "left");
                    column.put("filterable", false);
                    column.put("sortable", false);
                    column.put("show", true);

                    tableColumns.add(column);
                }
            }
        }

        return tableColumns;
    }

    /**
     * The second row is always added, but it holds the data table only when dataObjectKey is
     * non-null; otherwise its cols array stays empty.
     */
    protected ObjectNode createPageModel(String pageKey, String pageName, String dataObjectKey, String searchOperationKey,
            ArrayNode tableColumns, SalesforceGeneratorSettings settings) {

        ObjectNode formModel = objectMapper.createObjectNode();

        // The version here is the string "0", while FormGenerator writes the number 0.
        formModel.putObject("metadata")
                .put("key", pageKey)
                .put("name", pageName)
                .put("description", pageName)
                .put("version", "0")
                .put("modelType", "page")
                .put("flowableDesignVersion", 3110)
                .put("palette", "flowable-work-form-palette");

        ArrayNode rows = formModel.putArray("rows");

        ArrayNode row1Cols = rows.addObject().putArray("cols");
        // For sObjectName "Account" the heading text is "Salesforce Account Admin Page".
        addPageTitleComponent(row1Cols.addObject(), "Salesforce " + pageName);

        ArrayNode row2Cols = rows.addObject().putArray("cols");
        if (dataObjectKey != null) {
            ObjectNode dataTableCol = row2Cols.addObject();
            populateDataObjectTableComponentCol(dataObjectKey, searchOperationKey, dataTableCol, tableColumns, settings);
        }

        return formModel;
    }

    /**
     * Fills colNode with a full-width, always visible HTML component that shows the title as an h2
     * heading. Its id is fixed, so the page holds one such component.
     */
    protected void addPageTitleComponent(ObjectNode colNode, String title) {
        // objectNode() and arrayNode() only create detached nodes from the column's node factory.
        // Nothing appears in colNode until the set calls below.
        ObjectNode designInfoNode = colNode.objectNode();

        ArrayNode stencilSuperIdsArray = colNode.arrayNode();
        stencilSuperIdsArray.add("base-html-component");
        designInfoNode.set("stencilSuperIds", stencilSuperIdsArray);
        designInfoNode.put("stencilId", "cloud-html-component");

        ObjectNode extraSettingsNode = colNode.objectNode();
        extraSettingsNode.put("validationPanelDisplay", "show");
        extraSettingsNode.set("params", colNode.objectNode());
        extraSettingsNode.put("showBorder", false);

        colNode.set("designInfo", designInfoNode);
        colNode.put("size", 12);
        colNode.set("extraSettings", extraSettingsNode);
        colNode.put("enabled", true);
        colNode.put("visible", true);
        colNode.put("ignore", false);
        colNode.put("labelAlign", "top");
        colNode.put("isRequired", false);
        colNode.put("id", "html-component1");
        // The title is escaped so characters such as < or & in the object name show as text and
        // are not read as markup.
        colNode.put("value", "<h2>" + escapeHtml(title) + "</h2>");
        colNode.put("type", "htmlComponent");
    }

    /**
     * Replaces the five HTML-significant characters, e.g. "A&B <x>" becomes "A&amp;B &lt;x&gt;".
     * Null yields an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append("&quot;");
                case '\'' -> sb.append("&#39;");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Writes a full-width data table component into dataTableCol, bound to the data object's
     * search operation. Create, edit, view and delete start disabled; generate may later enable
     * the first three, but delete stays off. The search box follows the admin page settings and
     * defaults to off when those are absent.
     */
    protected void populateDataObjectTableComponentCol(String dataObjectKey, String searchOperationKey, ObjectNode dataTableCol,
            ArrayNode columns, SalesforceGeneratorSettings settings) {

        ObjectNode designInfo = dataTableCol.putObject("designInfo");
        designInfo.putArray("stencilSuperIds").add("Component");
        designInfo.put("stencilId", "data-object-datatable");

        dataTableCol.put("size", 12)
                .put("isRequired", false)
                .put("enabled", true)
                .put("visible", true)
                .put("ignore", false)
                .put("labelAlign", "top")
                .put("id", "data-object-datatable1")
                .put("type", "dataTable");

        ObjectNode extraSettings = dataTableCol.putObject("extraSettings");
        extraSettings.put("validationPanelDisplay", "show")
                .put("showFavoriteButton", true)
                .put("nodataPosition", "middle-center")
                .put("sortPattern", "sort={{$sortItem.id}}&order={{$sortItem.direction}}")
                .put("sortDesc", "desc")
                .put("sortAsc", "asc")
                .put("dataPollingOnInit", false)
                .put("showTotalRecords", false)
                .put("multiSort", false)
                .put("sortable", false)
                .put("filterable", false)
                .put("clientPagination", false)
                .put("autoHidePagination", true)
                .put("showPagination", false)
                .put("infiniteScroll", true)
                .put("sortableColumns", false)
                .put("dataObjectDataTableDeleteOperationKey", "delete")
                .put("dataObjectDataTableEnableDelete", false)
                .put("dataObjectDataTableEditOperationKey", "update")
                .put("dataObjectDataTableEnableEdit", false)
                .put("dataObjectDataTableCreateOperationKey", "create")
                .put("dataObjectDataTableEnableCreate", false)
                .put("dataObjectDataTableEnableView", false)
                .put("dataObjectDataTableEnableSearchBox", settings.getAdminPage() != null ? settings.getAdminPage().isShowDataTableSearch() : false)
                .put("storage", "Full")
                .put("dataSource", "DataObject")
                .put("dataObjectOperationKey", searchOperationKey)
                .put("dataObjectDefinitionKey", dataObjectKey);

        extraSettings.putArray("pageSizeOptions")
                .add(20)
                .add(25)
                .add(50)
                .add(100);

        // The caller's column array is attached directly, so it should not also be placed under
        // another parent.
        extraSettings.set("columns", columns);
    }
}
