/*
 * Round-trip test for the DMN decision-table converter. It turns an editor table JSON into a
 * DmnDefinition, checks the hit policy, input expression and rule entries, then writes DMN XML
 * with the Flowable converter, parses it back and converts it to JSON again. The result must match
 * the input field by field.
 */
package com.jalvibex.dmn.editor.json.converter;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.json.common.service.BaseModelConversionContext;

import java.io.ByteArrayInputStream;

import org.flowable.dmn.model.DecisionRule;
import org.flowable.dmn.model.DecisionTable;
import org.flowable.dmn.model.DmnDefinition;
import org.flowable.dmn.model.HitPolicy;
import org.flowable.dmn.xml.converter.DmnXMLConverter;
import org.junit.jupiter.api.Test;

class DmnJsonConverterTest {

    /**
     * One input column and one output column. Each rule is keyed by column id, so "in1" in a rule
     * is the entry for the Tier column. The second rule uses "-" for its input. The text block's
     * \\" becomes \" in the JSON, which parses to a plain quote.
     */
    private static final String TABLE_JSON = """
            {"id": "definition_discount", "key": "discount", "name": "Discount", "description": "Discount per tier", "hitIndicator": "FIRST",
             "inputExpressions": [{"id": "in1", "label": "Tier", "variableId": "tier", "type": "string", "entries": ["gold", "silver"]}],
             "outputExpressions": [{"id": "out1", "label": "Rate", "variableId": "rate", "type": "number", "entries": []}],
             "rules": [{"in1": "== \\"gold\\"", "out1": "10"}, {"in1": "-", "out1": "0"}]}""";

    @Test
    void convertsDecisionTableToDmnXmlAndBack() throws Exception {
        JsonNode tableJson = new ObjectMapper().readTree(TABLE_JSON);
        DmnJsonConverter converter = new DmnJsonConverter();
        // The conversion context is built with no palette, base model or third argument, so the
        // converter must work without them.
        DmnDefinition definition = converter.convertToDmnDefinition(tableJson, new BaseModelConversionContext(null, (BaseModel) null, null));

        assertThat(definition.getId()).isEqualTo("definition_discount");
        // The decision is looked up by the table's "key" ("discount"), not by its "id", which
        // instead becomes the definition id asserted above.
        DecisionTable decisionTable = (DecisionTable) definition.getDecisionById("discount").getExpression();
        assertThat(decisionTable.getHitPolicy()).isEqualTo(HitPolicy.FIRST);
        // The input expression takes its text from "variableId" ("tier"), not from the column
        // label "Tier".
        assertThat(decisionTable.getInputs().get(0).getInputExpression().getText()).isEqualTo("tier");
        DecisionRule firstRule = decisionTable.getRules().get(0);
        // After JSON parsing, the input entry is == "gold" with real quote characters.
        assertThat(firstRule.getInputEntries().get(0).getInputEntry().getText()).isEqualTo("== \"gold\"");
        assertThat(firstRule.getOutputEntries().get(0).getOutputEntry().getText()).isEqualTo("10");

        DmnXMLConverter xmlConverter = new DmnXMLConverter();
        byte[] xml = xmlConverter.convertToXML(definition);
        // The lambda supplies a new stream over the written bytes, so the parse does not depend on
        // a stream that was already read.
        DmnDefinition parsedDefinition = xmlConverter.convertToDmnModel(() -> new ByteArrayInputStream(xml), false, false);
        ObjectNode json = converter.convertToJson(parsedDefinition, null);

        // Only these top-level fields are compared, so extra fields in the regenerated JSON would
        // not fail the test. as(field) names the field that differs in the failure message.
        for (String field : new String[] { "id", "key", "name", "description", "hitIndicator", "inputExpressions", "outputExpressions", "rules" }) {
            assertThat(json.get(field)).as(field).isEqualTo(tableJson.get(field));
        }
    }
}
