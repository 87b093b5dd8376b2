/*
 * Reads test.palette.json into a palette model, writes that model back to JSON, and reads the JSON
 * again. The assertions then run on the second model, so each value checked must survive the round
 * trip. The second test gives the converter a rule id it cannot map and expects it to fail.
 */
package com.jalvibex.palette.converter.json;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.LengthRule;
import com.jalvibex.palette.model.property.NamedRule;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.RequiredSubPropertyRule;
import com.jalvibex.palette.model.property.ReservedWordsRule;

import java.util.Map;

import org.junit.jupiter.api.Test;

class PaletteJsonConverterTest {

    private final ObjectMapper objectMapper = new ObjectMapper();
    private final PaletteJsonConverter converter = new PaletteJsonConverter();

    @Test
    void readsPaletteAndWritesItBack() throws Exception {
        // The resource is parsed into a Jackson tree first, because convertToModel takes a
        // JsonNode.
        PaletteModel read = converter.convertToModel(objectMapper.readTree(getClass().getResourceAsStream("test.palette.json")));
        // the JSON written from the model reads back into the same palette, rule ids included
        PaletteModel model = converter.convertToModel(converter.convertToJson(read, objectMapper));

        assertThat(model.getId()).isEqualTo("test-process-palette");
        assertThat(model.getScopeType()).isEqualTo("bpmn");
        // containsExactly also checks order, so stencils keep their order from the file.
        assertThat(model.getStencils()).extracting(Stencil::getId).containsExactly("UserTask", "SequenceFlow");
        assertThat(model.getGroup("activities").getBaseStencilId()).isEqualTo("UserTask");

        // The stencil is looked up in lowercase although its id is "UserTask", which shows that
        // lookups ignore case.
        Map<String, Property> properties = model.getStencilProperties(model.getStencil("usertask"));
        assertThat(properties).containsOnlyKeys("name", "form", "assignee");
        assertThat(properties.get("name").getValidationRules()).hasSize(2);
        // The casts rely on rule order: the length rule comes first and the reserved-words rule
        // second. A different order fails with a ClassCastException.
        LengthRule length = (LengthRule) properties.get("name").getValidationRules().get(0);
        assertThat(length.getMax()).isEqualTo(20);
        assertThat(((ReservedWordsRule) properties.get("name").getValidationRules().get(1)).getWords()).containsExactly("task");
        RequiredSubPropertyRule required = (RequiredSubPropertyRule) properties.get("form").getValidationRules().get(0);
        assertThat(required.getProperty()).isEqualTo("key");
        assertThat(required.getMessage()).isEqualTo("no form");
        NamedRule named = (NamedRule) properties.get("assignee").getValidationRules().get(0);
        assertThat(named.getName()).isEqualTo("user");
        // Parameter values come back in document order.
        assertThat(named.getParameters()).extracting(NamedRule.Parameter::getValue).containsExactly("all");

        // The connection and containment rules must also survive the write and the reread.
        assertThat(model.getRules().getConnectionRules().get(0).getConnects().get(0).getTo()).containsExactly("UserTask");
        assertThat(model.getRules().getContainmentRules().get(0).getContains()).containsExactly("UserTask");
    }

    @Test
    void rejectsUnknownValidationRule() throws Exception {
        // The smallest palette that reaches rule parsing: one item with one property whose only
        // rule has the id "maximum". The converter expects to fail with an IllegalStateException
        // whose message names that id.
        String json = "{\"Palette-Id\":\"p\",\"paletteItems\":[{\"id\":\"s\",\"properties\":[{\"id\":\"a\",\"validationRules\":[{\"id\":\"maximum\"}]}]}]}";

        assertThatThrownBy(() -> converter.convertToModel(objectMapper.readTree(json)))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("maximum");
    }
}
