/*
 * Writes a collection of models with attributes as an xlsx workbook to a stream. One sheet gets a
 * bold header row, then one row for each attribute of each element of each model, in the order the
 * collection gives them. Models and elements with nothing to show add no rows. createRows returns
 * how many rows it wrote, and the caller adds that to its row index so the next model starts right
 * below. Failures to write or close the workbook are rethrown as FlowableException.
 */
package com.jalvibex.design.rest.service.api.model.attributes;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.rest.service.api.ExportContentWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.flowable.common.engine.api.FlowableException;

public class ModelWithAttributesExcelExportWriter implements ExportContentWriter<Collection<ModelWithAttributes>> {

    private static final String MODEL_NAME = "Model Name (Key)";
    private static final String APP_ATTRIBUTES = "App Attributes";
    private static final String MODEL_TYPE = "Model Type";
    private static final String ELEMENT_ID = "Element ID";
    private static final String ELEMENT_TYPE = "Element Type";
    private static final String ATTRIBUTE_KEY = "Attribute Key";
    private static final String ATTRIBUTE_VALUE = "Attribute Value";

    @Override
    public String getType() {
        // Format identifier this writer reports through ExportContentWriter.
        return "excel";
    }

    @Override
    public void exportAndWrite(Collection<ModelWithAttributes> content, OutputStream outputStream) {
        // try-with-resources closes the workbook after writing, even on failure. Only an
        // IOException from that close reaches this catch, because write errors are already wrapped
        // inside.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            exportAndWrite(workbook, content, outputStream);

        } catch (IOException e) {
            throw new FlowableException("Failed to close workbook", e);
        }
    }

    protected void exportAndWrite(XSSFWorkbook workbook, Collection<ModelWithAttributes> modelsWithAttributes, OutputStream outputStream) {
        // Both fonts are 12 points. The default style uses the plain font, and the value style
        // uses the same font with wrapping, so long values span several lines in a cell.
        XSSFFont defaultFont = workbook.createFont();
        defaultFont.setBold(false);
        defaultFont.setFontHeightInPoints((short) 12);

        XSSFFont headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);

        XSSFCellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(headerFont);

        XSSFCellStyle defaultStyle = workbook.createCellStyle();
        defaultStyle.setFont(defaultFont);

        XSSFCellStyle valueStyle = workbook.createCellStyle();
        valueStyle.setFont(defaultFont);
        valueStyle.setWrapText(true);

        XSSFSheet sheet = workbook.createSheet(APP_ATTRIBUTES);
        // Width is measured in characters and applies to every column without an explicit width,
        // which is all of them here.
        sheet.setDefaultColumnWidth(35);

        XSSFRow headerRow = sheet.createRow(0);
        headerRow.setRowStyle(headerStyle);

        int headerColumnIndex = 0;
        createCellWithStyle(headerRow, headerColumnIndex++, MODEL_NAME, headerStyle);
        createCellWithStyle(headerRow, headerColumnIndex++, MODEL_TYPE, headerStyle);
        createCellWithStyle(headerRow, headerColumnIndex++, ELEMENT_ID, headerStyle);
        createCellWithStyle(headerRow, headerColumnIndex++, ELEMENT_TYPE, headerStyle);
        createCellWithStyle(headerRow, headerColumnIndex++, ATTRIBUTE_KEY, headerStyle);
        createCellWithStyle(headerRow, headerColumnIndex++, ATTRIBUTE_VALUE, headerStyle);

        // Data starts right under the header at row 1, and each model's rows follow the previous
        // ones with no gap.
        int rowIndex = 1;

        for (ModelWithAttributes modelWithAttributes : modelsWithAttributes) {
            rowIndex += createRows(modelWithAttributes, sheet, rowIndex, defaultStyle, valueStyle);
        }

        try {
            workbook.write(outputStream);

        } catch (IOException e) {
            throw new FlowableException("Failed to write excel file", e);
        }
    }

    protected int createRows(ModelWithAttributes modelWithAttributes, Sheet sheet, int rowIndex, CellStyle defaultStyle, CellStyle valueStyle) {
        Collection<ModelWithAttributes.Element> elements = modelWithAttributes.getElements();

        // A model without elements, for example one whose JSON was missing, returns 0 and leaves
        // the row index unchanged.
        if (elements == null || elements.isEmpty()) {
            return 0;
        }

        int nextRow = rowIndex;
        // Built once per model and repeated on every row. For example, name Order and key order1
        // give Order (order1), and a null name or key shows as the text null.
        String modelName = modelWithAttributes.getModelName() + " (" + modelWithAttributes.getModelKey() + ")";
        ModelType modelType = modelWithAttributes.getModelType();

        for (ModelWithAttributes.Element element : elements) {
            Collection<ModelWithAttributes.Attribute> attributes = element.getAttributes();
            if (attributes == null || attributes.isEmpty()) {
                // Don't create rows for empty element
                continue;
            }

            for (ModelWithAttributes.Attribute attribute : attributes) {
                // Each attribute gets its own row, with the model, element and attribute key
                // repeated in the first five columns.
                Row row = sheet.createRow(nextRow++);

                int columnIndex = 0;
                createCellWithStyle(row, columnIndex++, modelName, defaultStyle);
                createCellWithStyle(row, columnIndex++, modelType.name(), defaultStyle);
                createCellWithStyle(row, columnIndex++, element.getElementId(), defaultStyle);
                createCellWithStyle(row, columnIndex++, element.getElementType(), defaultStyle);
                createCellWithStyle(row, columnIndex++, attribute.getKey(), defaultStyle);

                JsonNode valueNode = attribute.getValue();
                String value;
                // Objects and arrays are written as their JSON text, and other values as their
                // plain text form.
                if (valueNode.isContainerNode()) {
                    value = valueNode.toString();
                } else {
                    value = valueNode.asText(null);
                }

                // Excel caps a cell at 32,767 characters, so longer values are cut to 32,000
                // including the marker. A 40,000-character value keeps its first 31,995 characters
                // followed by [...].
                createCellWithStyle(row, columnIndex++, StringUtils.abbreviate(value, "[...]", 32000), valueStyle);
            }
        }

        // Rows written for this model. For example, two elements with three and zero attributes
        // give 3.
        return nextRow - rowIndex;
    }

    protected void createCellWithStyle(Row row, int columnIndex, String value, CellStyle cellStyle) {
        Cell cell = row.createCell(columnIndex);

        cell.setCellValue(value);
        cell.setCellStyle(cellStyle);
    }
}
