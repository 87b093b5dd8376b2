/*
 * Exports variable-usage data as an Excel workbook. exportAndWrite builds one sheet with an
 * eleven-column bold header, then fills one row per usage. Written variables that have an element
 * become Write rows, and each element of a read variable becomes a Read row. Variables under
 * reference variables add the target model key and name. A single RowSupplier hands out
 * consecutive rows across all three passes, and nested variables are walked depth-first with a
 * dotted scope path. Columns are autosized last, and the workbook is then written to the stream;
 * I/O failures surface as FlowableException.
 */
package com.jalvibex.design.rest.service.api.model.data;

import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.rest.service.api.ExportContentWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.flowable.common.engine.api.FlowableException;

public class DataModelExportWriter implements ExportContentWriter<Collection<ModelVariableInfo>> {

    private static final String MODEL_NAME = "Model Name";
    private static final String MODEL_KEY = "Model Key";
    private static final String MODEL_TYPE = "Model Type";
    private static final String MODEL_WISE_VARIABLE_INFO = "Variable usage in each model";
    private static final String VARIABLE_USAGE_ACROSS_MODELS = "Variable usage across models";
    private static final String VARIABLE_NAME = "Variable Name";
    private static final String SCOPE = "Scope";
    private static final String ELEMENT_ID = "Element Id";
    private static final String ELEMENT_NAME = "Element Name";
    private static final String ELEMENT_TYPE = "Element Type";
    private static final String ACCESS_TYPE = "Access type";
    private static final String TARGET_MODEL_KEY = "Target Model Key";
    private static final String TARGET_MODEL_NAME = "Target Model Name";

    @Override
    public String getType() {
        return "excel";
    }

    @Override
    public void exportAndWrite(Collection<ModelVariableInfo> content, OutputStream outputStream) {
        // Try-with-resources closes the workbook after writing; a failure while closing is
        // rethrown as FlowableException.
        try(XSSFWorkbook workbook = new XSSFWorkbook()) {
            exportAndWrite(workbook, content, outputStream);

        } catch (IOException e) {
            throw new FlowableException("Failed to close workbook", e);
        }
    }

    protected void exportAndWrite(XSSFWorkbook workbook, Collection<ModelVariableInfo> variableInfos, OutputStream outputStream) {
        XSSFFont defaultFont = workbook.createFont();
        defaultFont.setBold(false);
        defaultFont.setFontHeightInPoints((short) 12);

        XSSFFont headerRowFont = workbook.createFont();
        headerRowFont.setBold(true);
        headerRowFont.setFontHeightInPoints((short) 12);

        XSSFCellStyle headerRowStyle = workbook.createCellStyle();
        headerRowStyle.setFont(headerRowFont);

        Sheet modelWiseInfoSheet = workbook.createSheet(MODEL_WISE_VARIABLE_INFO);
        
        Row headerRow = modelWiseInfoSheet.createRow(0);
        // The row style only sets the row default; each header cell gets the bold style explicitly
        // in the loop after the data rows.
        headerRow.setRowStyle(headerRowStyle);
        
        // After the header cells are created this counter equals 11, and the final loop reuses it
        // as the column count, so a new header column is autosized automatically.
        int headerColumnIndex = 0;
        headerRow.createCell(headerColumnIndex++).setCellValue(MODEL_NAME);           // Model Name
        headerRow.createCell(headerColumnIndex++).setCellValue(MODEL_KEY);            // Model Key
        headerRow.createCell(headerColumnIndex++).setCellValue(MODEL_TYPE);           // Model Type
        headerRow.createCell(headerColumnIndex++).setCellValue(VARIABLE_NAME);        // Variable Name
        headerRow.createCell(headerColumnIndex++).setCellValue(SCOPE);                // Scope
        headerRow.createCell(headerColumnIndex++).setCellValue(ACCESS_TYPE);          // Access type
        headerRow.createCell(headerColumnIndex++).setCellValue(ELEMENT_ID);           // Element Id
        headerRow.createCell(headerColumnIndex++).setCellValue(ELEMENT_NAME);         // Element Name
        headerRow.createCell(headerColumnIndex++).setCellValue(ELEMENT_TYPE);         // Element Type
        headerRow.createCell(headerColumnIndex++).setCellValue(TARGET_MODEL_KEY);     // Target Model Key
        headerRow.createCell(headerColumnIndex++).setCellValue(TARGET_MODEL_NAME);    // Target Model Name

        // Data rows start at index 1, just below the header. The same supplier is shared by all
        // three loops, so rows never overlap or leave gaps.
        Supplier<Row> rowSupplier = new RowSupplier(modelWiseInfoSheet, 1);

        for (ModelVariableInfo variableInfo : variableInfos) {
            for(ModelVariableInfo.Variable variable : variableInfo.getVariables()) {
                // Top-level variables start with a null scope, and no extra columns are added for
                // them.
                populateRows(variable, null, variableInfo, rowSupplier, null);
            }
            for(ModelVariableInfo.ReadVariable readVariable : variableInfo.getReadVariables()) {
                // Picks the read-variable overload, which writes Read rows and never adds target
                // model columns.
                populateRows(readVariable, null, variableInfo, rowSupplier);
            }
            for(ModelVariableInfo.ReferenceVariable referenceVariable : variableInfo.getReferenceVariables()) {
                Collection<ModelVariableInfo.Variable> referenceVariableVariables = referenceVariable.getVariables();
                // Reference variables with a null or empty variable list produce no rows.
                if(referenceVariableVariables != null && !referenceVariableVariables.isEmpty()) {

                    // Receives the next free column index (9) and writes the target model key at 9
                    // and its name at 10; the increments change only the lambda's local copy.
                    BiConsumer<Integer, Row> additionalRowCustomizer = ((index, row) -> {
                        row.createCell(index++).setCellValue(referenceVariable.getScopeKey());
                        // The name is taken from the first exported info with the same scope type
                        // and key, or left null if none matches; this scan over the whole input
                        // runs once per reference row.
                        row.createCell(index++).setCellValue(variableInfos.stream()
                                .filter(info -> info.getScopeType() == referenceVariable.getScopeType() && referenceVariable.getScopeKey().equals(info.getScopeKey()))
                                .map(ModelVariableInfo::getScopeName).findFirst().orElse(null));
                    });

                    for (ModelVariableInfo.Variable referenceVariableVariable : referenceVariableVariables) {
                        populateRows(referenceVariableVariable, null, variableInfo, rowSupplier, additionalRowCustomizer);
                    }
                }
            }
        }

        // Autosizing runs after all data rows exist, so column widths fit the longest value and
        // not just the header.
        for(int columnIndex = 0; columnIndex < headerColumnIndex; columnIndex++) {
            headerRow.getCell(columnIndex).setCellStyle(headerRowStyle);
            modelWiseInfoSheet.autoSizeColumn(columnIndex);
        }

        try {
            // The stream is only written to here; closing it is left to the caller.
            workbook.write(outputStream);
        } catch (IOException e) {
            throw new FlowableException("Failed to write excel file", e);
        }
    }

    /**
     * Walks a written variable depth-first, emitting the parent's row before its children's. For
     * example, customer, then customer.address, then customer.address.city get scopes null,
     * "customer" and "customer.address".
     */
    protected void populateRows(ModelVariableInfo.Variable variable, String scope, ModelVariableInfo info, Supplier<Row> rowSupplier,
            BiConsumer<Integer, Row> additionalRowCustomizer) {
        ModelVariableInfo.Element element = variable.getElement();
        // A variable without an element gets no row, but its nested variables are still visited.
        if(element != null) {
            populateRow(rowSupplier.get(), variable, scope, info, additionalRowCustomizer);
        }
        // Builds the dotted scope path for the children, starting from the bare name at the top
        // level.
        String nextScope = scope != null? (scope + "." + variable.getName()): variable.getName();
        for(ModelVariableInfo.Variable nestedVar : variable.getVariables()) {
            populateRows(nestedVar, nextScope, info, rowSupplier, additionalRowCustomizer);
        }
    }

    /**
     * Emits one Read row per element of the read variable, none if it has no elements, then
     * recurses into nested read variables with the same dotted scope rule.
     */
    protected void populateRows(ModelVariableInfo.ReadVariable readVariable, String scope, ModelVariableInfo info, Supplier<Row> rowSupplier) {
        for (ModelVariableInfo.Element element : readVariable.getElements()) {
            populateRow(rowSupplier.get(), readVariable.getName(), scope, "Read", info, element, null);

        }
        String nextScope = scope != null? (scope + "." + readVariable.getName()): readVariable.getName();
        for(ModelVariableInfo.ReadVariable nestedVar : readVariable.getVariables()) {
            populateRows(nestedVar, nextScope, info, rowSupplier);
        }
    }

    protected void populateRow(Row row, ModelVariableInfo.Variable variable, String scope, ModelVariableInfo info, BiConsumer<Integer, Row> additionalRowCustomizer) {
        // Written variables always carry the access type "Write" and use their single element.
        populateRow(row, variable.getName(), scope, "Write", info, variable.getElement(), additionalRowCustomizer);
    }

    /**
     * Fills columns 0 to 8 in the header's order, then hands index 9 to the optional customizer.
     * The element must be non-null, which both callers ensure.
     */
    protected void populateRow(Row row, String varName, String varScope, String accessType, ModelVariableInfo info, ModelVariableInfo.Element element, BiConsumer<Integer, Row> additionalRowCustomizer) {
        int index = 0;
        row.createCell(index++).setCellValue(info.getScopeName());
        row.createCell(index++).setCellValue(info.getScopeKey());
        // The enum constant name is written as the model type text.
        row.createCell(index++).setCellValue(info.getScopeType().name());

        row.createCell(index++).setCellValue(varName);
        row.createCell(index++).setCellValue(varScope);
        row.createCell(index++).setCellValue(accessType);
        row.createCell(index++).setCellValue(element.getId());
        row.createCell(index++).setCellValue(element.getName());
        row.createCell(index++).setCellValue(element.getType());

        if (additionalRowCustomizer != null) {
            additionalRowCustomizer.accept(index, row);
        }

    }

    /**
     * Stateful cursor over a sheet: each get creates the next row. Started at 1, three calls
     * create rows 1, 2 and 3. It is not meant for concurrent use.
     */
    protected static class RowSupplier implements Supplier<Row> {

        protected final Sheet sheet;
        protected int rowIndex;

        public RowSupplier(Sheet sheet, int initialRowIndex) {
            this.sheet = sheet;
            this.rowIndex = initialRowIndex;
        }

        @Override
        public Row get() {
            return sheet.createRow(rowIndex++);
        }
    }

}
