/*
 * Converts a tab or accordion container by first converting its child columns, each given a size
 * that defaults to 12. It then copies those columns into extraSettings.sections in the order
 * listed by extraSettings.tabsorder. That order may arrive as a JSON string, which is parsed and
 * written back as real JSON. If no active tab is set, the first id in the order becomes the active
 * tab.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.json.shape.Shape;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class TabOrAccordionStencilJsonConverter extends StencilWithChildrenJsonConverter {

    protected final ObjectMapper objectMapper;

    public TabOrAccordionStencilJsonConverter(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    protected void processChildren(ObjectNode model, Shape shape, FormDesignStencilJsonConverter.ShapeConversionContext context) {
        Map<String, JsonNode> sectionsById = new HashMap<>();
        processChildren(model::objectNode, shape, context, (childShape, columnNode) -> {
            int size = childShape.shapeProperties().path("size").asInt(12);
            columnNode.put("size", size);
            // Columns are keyed by id, so a later column with the same id replaces an earlier one,
            // and a column without an id is stored under the null key.
            sectionsById.put(columnNode.path("id").asText(null), columnNode);
        });
        JsonNode tabOrderNode = model.path("extraSettings").path("tabsorder");
        if (tabOrderNode.isTextual()) {
            try {
                // Replacing the string with the parsed tree means later readers of the model see
                // an array rather than text.
                tabOrderNode = objectMapper.readTree(tabOrderNode.asText());
                model.withObjectProperty("extraSettings").set("tabsorder", tabOrderNode);
            } catch (JsonProcessingException ex) {
                // Unparseable text counts as missing, so its size is 0: no sections are added, no
                // active tab is chosen, and the original text stays in the model.
                tabOrderNode = MissingNode.getInstance();
            }
        }
        ArrayNode sections = model.withObjectProperty("extraSettings").withArrayProperty("sections");
        // Ids in the order with no matching column are skipped, and columns not named in the order
        // are left out; for example, order ["b","x","a"] with columns a and b gives sections [b,
        // a].
        if (tabOrderNode.size() > 0 && sectionsById.size() > 0) {
            for (JsonNode tabOrder : tabOrderNode) {
                String tabId = tabOrder.asText(null);
                JsonNode section = sectionsById.get(tabId);
                if (section != null) {
                    sections.add(section);
                }
            }
        }

        String activeTab = model.path("extraSettings").path("activetab").asText(null);
        // A default is chosen only when no active tab is given, so an explicit activetab is never
        // overridden.
        if (StringUtils.isEmpty(activeTab) && tabOrderNode.isArray() && tabOrderNode.size() > 0) {
            model.withObjectProperty("extraSettings").put("activetab", tabOrderNode.path(0).asText(null));
        }
    }
}
