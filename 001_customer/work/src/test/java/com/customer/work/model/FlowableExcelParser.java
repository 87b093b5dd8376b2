/*
 * Reads an .xlsx workbook from the classpath with Apache POI into nested lists of sheets, rows and
 * each cell's formatted text. The resource is first resolved to a file, which is then opened.
 * Every sheet is walked with one formula evaluator that is shared across the whole workbook. In
 * each sheet the first row fixes the column count, and rows are read until the first missing or
 * fully empty one. The deprecated method instead maps the first sheet's rows to header-keyed maps.
 */
package com.customer.work.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.stereotype.Component;

@Component
public class FlowableExcelParser {

    /**
     * Try-with-resources closes the stream and the workbook once parsing ends. IOExceptions come
     * back wrapped in a RuntimeException.
     */
    public ArrayList<ArrayList<ArrayList<String>>> parseExcelBookFromResource(String excelResourcePath) {
        try (FileInputStream fileInputStream = new FileInputStream(getResourcePath(excelResourcePath));
             Workbook workBook = new XSSFWorkbook(fileInputStream)) {
            return parseBook(workBook);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts the class loader's URL into a filesystem path. A missing resource throws instead of
     * returning null.
     */
    private String getResourcePath(String resourcePath) {
        ClassLoader classLoader = FlowableExcelParser.class.getClassLoader();

        // The resource has to be a plain file on disk, because its file path is opened with
        // FileInputStream.
        URL resourceUrl = classLoader.getResource(resourcePath);
        if (resourceUrl == null) {
            throw new RuntimeException("Resource not found: " + resourcePath);
        }

        try {
            return new File(resourceUrl.toURI()).getPath();
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    private ArrayList<ArrayList<ArrayList<String>>> parseBook(Workbook workBook) {
        ArrayList<ArrayList<ArrayList<String>>> book = new ArrayList<>();

        // The evaluator is created once per workbook and passed down, so formula cells are
        // formatted by their computed values.
        FormulaEvaluator formulaEvaluator = workBook.getCreationHelper().createFormulaEvaluator();

        for (Sheet workSheet: workBook) {
            book.add(parseSheet(workSheet, formulaEvaluator));
        }

        return book;
    }

    private ArrayList<ArrayList<String>> parseSheet(Sheet workSheet, FormulaEvaluator formulaEvaluator) {
        ArrayList<ArrayList<String>> sheet = new ArrayList<>();

        // Row 0 must exist, because its leading run of non-blank cells sets how many columns every
        // row is read with. Cells to the right of the first gap in that row are never read.
        int maxCols = getMaxCols(workSheet.getRow(0));
        DataFormatter dataFormatter = new DataFormatter();

        int firstRow = workSheet.getFirstRowNum();
        int lastRow = workSheet.getLastRowNum();

        // Reading stops at the first row that is missing or has no text in any counted column, and
        // the rows after it are dropped. With rows 0 to 5 and an empty row 3, only rows 0 to 2 are
        // returned.
        for (int rowIndex = firstRow; rowIndex <= lastRow; rowIndex++) {
            ArrayList<String> row = parseRow(workSheet.getRow(rowIndex), maxCols, formulaEvaluator, dataFormatter);
            if (row == null) {
                break;
            }

            sheet.add(row);
        }

        return sheet;
    }

    private ArrayList<String> parseRow(Row workRow, int maxCols, FormulaEvaluator formulaEvaluator, DataFormatter dataFormatter) {
        if (workRow == null) {
            return null;
        }

        ArrayList<String> row = new ArrayList<>();
        boolean allCellsNull = true;

        for(int colIndex = 0; colIndex < maxCols; colIndex++) {
            Cell workCell = workRow.getCell(colIndex);

            formulaEvaluator.evaluate(workCell);

            // get cell value
            String content = dataFormatter.formatCellValue(workCell, formulaEvaluator);
            // Every counted column still gets an entry, even when it is empty, so the indices line
            // up with the header columns. The row is reported as null only when all of its columns
            // are empty.
            if (content != null && !content.isEmpty())
                allCellsNull = false;

            row.add(content);
        }

        if (allCellsNull) {
            return null;
        }

        return row;
    }

    /**
     * Counts the cells from column 0 up to the first missing or blank one. Header cells A, B, C, a
     * blank cell and E give 3.
     */
    private int getMaxCols(Row workRow) {
        int maxCol = workRow.getLastCellNum();

        for (int colIndex = 0; colIndex < maxCol; colIndex++) {
            Cell workCell = workRow.getCell(colIndex);
            if (workCell == null || workCell.getCellType() == CellType.BLANK || workCell.getCellType() == CellType._NONE) {
                return colIndex;
            }
        }

        return maxCol;
    }

    /**
     * Reads only the first sheet and uses row 0 as the map keys. Every later row, including the
     * row the mapper treats as types, becomes a map from header to raw text with no type
     * conversion.
     */
    @Deprecated
    public ArrayList<LinkedHashMap<String, Object>> parseExcelFromResource(String resourcePath) {
        try (FileInputStream fileInputStream = new FileInputStream(getResourcePath(resourcePath));
             Workbook workBook = new XSSFWorkbook(fileInputStream)) {
            FormulaEvaluator formulaEvaluator = workBook.getCreationHelper().createFormulaEvaluator();
            ArrayList<ArrayList<String>> sheet = parseSheet(workBook.getSheetAt(0), formulaEvaluator);

            ArrayList<String> colHeaders = new ArrayList<>();
            ArrayList<LinkedHashMap<String, Object>> rowList = new ArrayList<>();

            for (int rowIndex = 0; rowIndex < sheet.size(); rowIndex++) {
                ArrayList<String> row = sheet.get(rowIndex);

                if (rowIndex == 0) {
                    for (Object cell : row) {
                        colHeaders.add(String.valueOf(cell));
                    }
                } else {
                    LinkedHashMap<String, Object> rowMap = new LinkedHashMap<>();
                    for (int colIndex = 0; colIndex < row.size(); colIndex++) {
                        rowMap.put(colHeaders.get(colIndex), row.get(colIndex));
                    }
                    rowList.add(rowMap);
                }
            }

            return rowList;

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
