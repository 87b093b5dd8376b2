/*
 * Parses test.process.palette.xml into a palette model and checks its presentations, stencils,
 * groups, and the properties with their validation rules and tracking items. It also checks the
 * connection and containment rules. The second test parses a minimal palette with an unknown
 * validation element and expects it to fail with an exception naming that element.
 */
package com.jalvibex.palette.converter.xml;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.ExpressionRule;
import com.jalvibex.palette.model.property.LengthRule;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.ReservedWordsRule;
import com.jalvibex.palette.model.property.TrackingItem;
import com.jalvibex.palette.model.rule.ConnectionRule;
import com.jalvibex.palette.model.rule.ContainmentRule;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.Test;

class PaletteXmlConverterTest {

    @Test
    void parsesStencilsPropertiesAndRules() {
        // The input is passed as a lambda, so the converter opens the stream itself when it reads.
        PaletteModel model = new PaletteXmlConverter().convertToPaletteModel(() -> getClass().getResourceAsStream("test.process.palette.xml"));

        assertThat(model.getId()).isEqualTo("test-process-palette");
        assertThat(model.getPresentation("task").getIcon()).isEqualTo("icons/task.png");
        assertThat(model.getStencils()).extracting(Stencil::getId).containsExactly("UserTask", "SequenceFlow");
        assertThat(model.getGroup("activities").getBaseStencilId()).isEqualTo("UserTask");

        // stencil lookups ignore case; the stencil's properties join its package's
        Stencil userTask = model.getStencil("usertask");
        assertThat(userTask.getGroups()).containsExactly("activities");
        Map<String, Property> properties = model.getStencilProperties(userTask);
        assertThat(properties).containsOnlyKeys("name", "assignee");
        // getOptional returns a Boolean, and isFalse fails on null, so the file must set this
        // value explicitly.
        assertThat(properties.get("name").getOptional()).isFalse();
        assertThat(properties.get("name").getValidationRules()).hasSize(2);
        LengthRule length = (LengthRule) properties.get("name").getValidationRules().get(0);
        assertThat(length.getMin()).isEqualTo(1);
        assertThat(length.getMax()).isEqualTo(20);
        ReservedWordsRule reserved = (ReservedWordsRule) properties.get("name").getValidationRules().get(1);
        // containsExactly on a Set checks iteration order, so the converter's sets keep document
        // order.
        assertThat(reserved.getScopes()).containsExactly("bpmn", "cmmn");
        assertThat(reserved.getWords()).containsExactly("task", "case");
        // The upper-case key finds the "assignee" property, so the property map ignores case.
        assertThat(((ExpressionRule) properties.get("ASSIGNEE").getValidationRules().get(0)).getPattern()).isEqualTo("[a-z]+");
        assertThat(properties.get("assignee").getPlaceholder()).isEqualTo("Who");
        assertThat(properties.get("assignee").getCustomPalette()).isEqualTo("people");
        assertThat(properties.get("assignee").getTracking()).extracting(TrackingItem::getId).containsExactly("created", "done");
        // The second tracking item keeps one unrecognised child element in its any list.
        assertThat(properties.get("assignee").getTracking().get(1).getAny()).hasSize(1);

        ConnectionRule.Connect connect = model.getRules().getConnectionRules().get(0).getConnects().get(0);
        assertThat(connect.getFrom()).isEqualTo("UserTask");
        // A connect has a single source and an ordered list of targets.
        assertThat(connect.getTo()).containsExactly("UserTask", "EndEvent");
        ContainmentRule containment = model.getRules().getContainmentRules().get(0);
        assertThat(containment.getContains()).containsExactly("UserTask");
        // A containment child can carry attribute overrides, here one that hides an attribute.
        assertThat(containment.getChildren().get(0).getAttributes().get(0).getVisible()).isFalse();
    }

    @Test
    void rejectsUnknownValidationRule() {
        // "maximum" sits where a validation rule element is expected. The converter does not map
        // it, so it must throw rather than skip it.
        String xml = "<palette id=\"p\"><attribute-groups><attribute-group id=\"g\"><attribute id=\"a\">"
                + "<validation-rules><maximum value=\"3\"/></validation-rules></attribute></attribute-group></attribute-groups></palette>";

        assertThatThrownBy(() -> new PaletteXmlConverter().convertToPaletteModel(() -> new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))))
                .isInstanceOf(IllegalStateException.class)
                .hasMessageContaining("maximum");
    }
}
