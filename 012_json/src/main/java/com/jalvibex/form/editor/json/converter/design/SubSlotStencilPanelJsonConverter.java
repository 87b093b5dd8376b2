/*
 * Stores the child rows of a sub-slot panel under extraSettings.layoutDefinition instead of the
 * model's top level.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

public class SubSlotStencilPanelJsonConverter extends SlotPanelStencilJsonConverter {

    @Override
    protected void addRowsToModel(ObjectNode model, ArrayNode childRows) {
        // withObjectProperty creates extraSettings and layoutDefinition when absent, so the rows
        // always end up at extraSettings.layoutDefinition.rows.
        model.withObjectProperty("extraSettings").withObjectProperty("layoutDefinition").set("rows", childRows);
    }
}
