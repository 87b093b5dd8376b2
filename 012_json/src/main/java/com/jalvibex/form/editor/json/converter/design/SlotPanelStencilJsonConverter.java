/*
 * Lays out slot panel children on a 12-wide grid. Each child is converted into a column node,
 * grouped by its 1-based row and ordered by its 1-based col. Gaps before, between and after
 * columns are filled with empty filler columns. The result is written to the model's rows property
 * as an array of objects, each holding a cols array.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.json.shape.Shape;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class SlotPanelStencilJsonConverter extends StencilWithChildrenJsonConverter {

    @Override
    protected void addComponentShapeProperties(ObjectNode model,
                                               Shape shape,
                                               ShapeConversionContext context) {
        String stencilId = shape.shapeStencilId();
        // Component properties are written for other stencils mapped here, such as base-panel, but
        // not for a SlotPanel stencil itself.
        if (!"SlotPanel".equals(stencilId)) {
            super.addComponentShapeProperties(model, shape, context);
        }
    }

    @Override
    protected void processChildren(ObjectNode model,
                                   Shape shape,
                                   ShapeConversionContext context) {
        List<List<Pair<Integer, ObjectNode>>> rowsList = new ArrayList<>();
        processChildren(model::objectNode,
                        shape,
                        context,
                        (childShape, columnNode) -> {
                            JsonNode shapeProperties = childShape.shapeProperties();
                            int row = shapeProperties.path("row")
                                                     .asInt(1);
                            int colNumber = shapeProperties.path("col")
                                                           .asInt(1);
                            int size = shapeProperties.path("size")
                                                      .asInt(MAX_SLOT_SIZE);
                            // Grows the row list so row N lands at index N - 1; row 3 on an empty
                            // list adds three lists.
                            while (rowsList.size() < row) {
                                rowsList.add(new ArrayList<>());
                            }
                            columnNode.put("size",
                                           size);
                            rowsList.get(row - 1)
                                    .add(Pair.of(colNumber,
                                                 columnNode));
                        });
        ArrayNode rowsNode = model.arrayNode(rowsList.size());
        for (var cols : rowsList) {
            // Rows with no columns, such as row 2 when only rows 1 and 3 are used, produce no
            // entry.
            if (cols.isEmpty()) {
                continue;
            }
            cols.sort(Comparator.comparing(Pair::getLeft));
            ArrayNode colsNode = rowsNode.addObject()
                                         .withArrayProperty("cols");
            int nexFreeCol = 1;
            for (var column : cols) {
                Integer col = column.getLeft();
                ObjectNode columnNode = column.getRight();
                // Example: columns at col 1 with size 4 and col 7 with size 3 give col1 (4), a
                // filler (2) and col7 (3), then a trailing filler of 12 + 1 - 10 = 3, totalling
                // 12.
                if (nexFreeCol < col) {
                    ObjectNode fillerColumn = colsNode.addObject();
                    populateFillerColumn(fillerColumn,
                                         col - nexFreeCol);
                }
                // The next free position is one past the column's last cell, read back from the
                // size stored on the node.
                nexFreeCol = col + columnNode.path("size")
                                             .asInt(MAX_SLOT_SIZE);
                colsNode.add(columnNode);
            }
            // A trailing filler is added only when space remains; a row filled to exactly 12 gets
            // none.
            if (nexFreeCol <= MAX_SLOT_SIZE) {
                ObjectNode fillerColumn = colsNode.addObject();
                populateFillerColumn(fillerColumn,
                                     MAX_SLOT_SIZE + 1 - nexFreeCol);
            }
        }
        addRowsToModel(model,
                       rowsNode);
    }

    protected void addRowsToModel(ObjectNode model,
                                  ArrayNode childRows) {
        model.set("rows",
                  childRows);
    }

    /**
     * Filler columns carry only a size and an empty type.
     */
    protected void populateFillerColumn(ObjectNode node,
                                        int size) {
        node.put("size",
                 size);
        node.put("type",
                 "");
    }
}
