/*
 * Round-trip tests for the form converter. They go from runtime form JSON to editor design JSON
 * and back to runtime JSON, driven by a small palette built here. The palette's properties map
 * design attributes to runtime paths such as "extraSettings.placeholder". Flags on those
 * properties mark a value as runtime-only, multi-language, a data-table column list or a form
 * reference. The tests check that values, translations, options and data-table cell definitions
 * come through, and how a runtime value and a design value for the same attribute are kept apart.
 */
package com.jalvibex.form.editor.json.converter;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.json.common.service.BaseJsonConversionContext;
import com.jalvibex.json.common.service.BaseModelConversionContext;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.List;

import org.junit.jupiter.api.Test;

class FormJsonConverterTest {

    /**
     * Field initializers run in declaration order, so the mapper exists before the converter is
     * created with it.
     */
    protected final ObjectMapper objectMapper = new ObjectMapper();
    protected final FormJsonConverter converter = new FormJsonConverter(objectMapper);
    /**
     * The palette is built once for each test instance through the protected factory method below.
     */
    protected final PaletteModel paletteModel = createPalette();

    @Test
    void runtimeFormSurvivesDesignRoundTrip() throws Exception {
        JsonNode runtimeForm = objectMapper.readTree("""
                {"metadata": {"key": "orderForm", "name": "Order form"},
                 "outcomes": [{"label": "Send", "value": "send"}],
                 "rows": [{"cols": [{"type": "text", "id": "firstName", "size": 6,
                                     "label": "First name", "i18n": {"de": {"label": "Vorname"}},
                                     "value": "{{firstName}}",
                                     "extraSettings": {"placeholder": "Your name", "subFormKey": "addressForm"},
                                     "designInfo": {"stencilId": "text"}}]}]}
                """);

        BaseJsonConversionContext jsonContext = new BaseJsonConversionContext(paletteModel);
        jsonContext.setPrimaryLanguageCode("en");
        jsonContext.setSecondaryLanguageCodes(List.of("de"));
        // In the design result, childShapes[0] is the row container and its childShapes[0] is the
        // text field.
        ObjectNode design = converter.convertToDesignJson(runtimeForm, "fallback", ModelType.form, jsonContext);

        JsonNode field = design.path("childShapes").path(0).path("childShapes").path(0);
        // The "value" property is marked runtime in the palette, so the runtime value is stored
        // under "value-run" in the design properties.
        assertThat(field.path("properties").path("value-run").asText()).isEqualTo("{{firstName}}");
        // an unknown referenced form gets an import placeholder id
        assertThat(field.path("properties").path("subform").path("id").asText()).isEqualTo("importId_addressForm");

        BaseModelConversionContext modelContext = new BaseModelConversionContext(paletteModel, null, null);
        modelContext.setPrimaryLanguageCode("en");
        modelContext.setSecondaryLanguageCodes(List.of("de"));
        // The model context uses the same languages as the JSON context, so the "de" label stored
        // in the design is written back into i18n.
        ObjectNode runtime = converter.convertToRuntimeJson(design, modelContext);

        assertThat(runtime.path("metadata").path("key").asText()).isEqualTo("orderForm");
        assertThat(runtime.path("metadata").path("name").asText()).isEqualTo("Order form");
        // Outcomes are compared as whole JSON nodes, so any change in structure or order fails.
        assertThat(runtime.path("outcomes")).isEqualTo(runtimeForm.path("outcomes"));
        JsonNode column = runtime.path("rows").path(0).path("cols").path(0);
        assertThat(column.path("type").asText()).isEqualTo("text");
        assertThat(column.path("id").asText()).isEqualTo("firstName");
        assertThat(column.path("size").asInt()).isEqualTo(6);
        assertThat(column.path("label").asText()).isEqualTo("First name");
        assertThat(column.path("i18n").path("de").path("label").asText()).isEqualTo("Vorname");
        assertThat(column.path("value").asText()).isEqualTo("{{firstName}}");
        // Properties whose paths contain dots are written into the nested extraSettings object.
        assertThat(column.path("extraSettings").path("placeholder").asText()).isEqualTo("Your name");
        assertThat(column.path("extraSettings").path("subFormKey").asText()).isEqualTo("addressForm");
        assertThat(column.path("designInfo").path("stencilId").asText()).isEqualTo("text");
    }

    @Test
    void runtimeValueReplacesDesignValueWhichIsKeptInDesignInfo() throws Exception {
        // The field has both a design preview value and a runtime value.
        JsonNode design = objectMapper.readTree("""
                {"resourceId": "editor_f", "stencil": {"id": "XForm"}, "properties": {"id": "f", "stencilid": "XForm"},
                 "childShapes": [{"resourceId": "panel1", "stencil": {"id": "SlotPanel"}, "properties": {"stencilid": "SlotPanel"},
                   "childShapes": [{"resourceId": "a", "stencil": {"id": "text"},
                     "properties": {"stencilid": "text", "value": "Preview", "value-run": "{{name}}"}}]}]}
                """);

        ObjectNode runtime = converter.convertToRuntimeJson(design, new BaseModelConversionContext(paletteModel, null, null));

        JsonNode column = runtime.path("rows").path(0).path("cols").path(0);
        assertThat(column.path("value").asText()).isEqualTo("{{name}}");
        // The design value is not lost. It moves to designInfo.attributes.value.
        assertThat(column.path("designInfo").path("attributes").path("value").asText()).isEqualTo("Preview");
    }

    @Test
    void optionItemsWithNameAndValueKeepThem() throws Exception {
        // In the design, options are wrapped in an object with totalCount and items. The runtime
        // result is read as a plain array.
        JsonNode design = objectMapper.readTree("""
                {"resourceId": "editor_f", "stencil": {"id": "XForm"}, "properties": {"id": "f", "stencilid": "XForm"},
                 "childShapes": [{"resourceId": "panel1", "stencil": {"id": "SlotPanel"}, "properties": {"stencilid": "SlotPanel"},
                   "childShapes": [{"resourceId": "a", "stencil": {"id": "text"},
                     "properties": {"stencilid": "text", "options": {"totalCount": 1, "items": [{"name": "Red", "value": "red"}]}}}]}]}
                """);

        ObjectNode runtime = converter.convertToRuntimeJson(design, new BaseModelConversionContext(paletteModel, null, null));

        JsonNode option = runtime.path("rows").path(0).path("cols").path(0).path("options").path(0);
        assertThat(option.path("name").asText()).isEqualTo("Red");
        assertThat(option.path("value").asText()).isEqualTo("red");
    }

    @Test
    void dataTableCellDefinitionWithoutChildrenIsKept() throws Exception {
        JsonNode runtimeForm = objectMapper.readTree("""
                {"metadata": {"key": "listForm"},
                 "rows": [{"cols": [{"type": "text", "id": "orders", "designInfo": {"stencilId": "text"},
                                     "columns": [{"cellDefinition": {"type": "text", "subtype": "link", "config": {"extraSettings": {"target": "_blank"}}}}]}]}]}
                """);

        BaseJsonConversionContext jsonContext = new BaseJsonConversionContext(paletteModel);
        // The secondary language list is empty and no primary language is set.
        jsonContext.setSecondaryLanguageCodes(List.of());
        ObjectNode design = converter.convertToDesignJson(runtimeForm, "fallback", ModelType.form, jsonContext);

        // The "datatablecolumns" property type stores the columns as an object with an items
        // array. Each cell definition keeps its subtype and config even without children.
        JsonNode cellDefinition = design.path("childShapes").path(0).path("childShapes").path(0).path("properties").path("columns").path("items").path(0).path("cellDefinition");
        assertThat(cellDefinition.path("subtype").asText()).isEqualTo("link");
        assertThat(cellDefinition.path("config").path("extraSettings").path("target").asText()).isEqualTo("_blank");
    }

    /**
     * The palette has three stencils: the form root, a panel whose XML tag is "panel", and a
     * "text" field. Only the text stencil has properties, and those properties are the ones the
     * tests exercise.
     */
    protected PaletteModel createPalette() {
        PaletteModel palette = new PaletteModel();
        palette.addStencil(stencil("XForm", "XForm"));
        palette.addStencil(stencil("SlotPanel", "panel"));
        Stencil text = stencil("text", "text");
        text.addProperty(property("id", "id"));
        Property label = property("label", "label");
        label.setMultiLanguage(true);
        text.addProperty(label);
        Property value = property("value", "value");
        value.setRuntime(true);
        text.addProperty(value);
        text.addProperty(property("placeholder", "extraSettings.placeholder"));
        text.addProperty(property("options", "options"));
        Property columns = property("columns", "columns");
        columns.setType("datatablecolumns");
        text.addProperty(columns);
        // This property maps to extraSettings.subFormKey. Its TreeView type and "xfm" filter are
        // what lead the converter to give an unknown key an import placeholder id.
        Property subForm = property("subform", "extraSettings.subFormKey");
        subForm.setType("TreeView");
        subForm.setFilter(List.of("xfm"));
        text.addProperty(subForm);
        palette.addStencil(text);
        return palette;
    }

    protected Stencil stencil(String id, String xmlTag) {
        Stencil stencil = new Stencil();
        stencil.setId(id);
        stencil.setXmlTag(xmlTag);
        return stencil;
    }

    /**
     * Each property defaults to type "String". The columns and subform properties override that
     * type.
     */
    protected Property property(String id, String path) {
        Property property = new Property();
        property.setId(id);
        property.setType("String");
        property.setPath(path);
        return property;
    }
}
