/*
 * Builds an Excel workbook from a collection of translations and writes it to a stream, with one
 * protected worksheet for global translations and one for model-specific translations. The public
 * export creates and closes the workbook. The protected overload creates the fonts and styles,
 * writes each sheet's header row, and then sends each translation to the row writer for its sheet
 * according to isGlobal. Both sheets keep row 0 for a merged note and row 1 for headers, and data
 * starts at row 2. Language columns start at column 2 in the order LanguageProvider gives, primary
 * first. Extra values for a key appear as a greyed row under each global entry and as cell
 * comments on the model sheet, and TranslationsExcelExtractor relies on this layout when reading
 * the file back.
 */
package com.jalvibex.design.rest.service.api.model.translation;

import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.design.rest.service.api.ExportContentWriter;
import com.jalvibex.design.rest.service.api.model.translation.Translation.ModelInfo;
import com.jalvibex.design.rest.service.api.model.translation.Translation.TranslationValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.flowable.common.engine.api.FlowableException;

public class TranslationsExcelExportWriter implements ExportContentWriter<Collection<Translation>> {

    /**
     * The extractor finds both sheets by these two names, so the writer and the reader stay in
     * step only while they share these constants.
     */
    protected static final String GLOBAL_TRANSLATIONS = "Global translations";

    protected static final String MODEL_TRANSLATIONS = "Model translations";

    protected static final String I18N_KEY = "I18n Key";

    protected static final String MODELS_USING_I18N_KEY = "Models using i18n key";

    protected static final String MODEL_NAME = "Model Name (Key)";

    /**
     * Besides labelling the notes, this text becomes the suffix of the key cell in each global
     * entry's second row, and the extractor skips any row whose key ends with it.
     */
    protected static final String OTHER_VALUES = "Other values";

    private static final byte[] GREY_COLOR_RGB = new byte[] { (byte) 0x80, (byte) 0x80, (byte) 0x80 };

    private static final byte[] BLUE_COLOR_RGB = new byte[] { (byte) 0x00, (byte) 0x00, (byte) 0xfe };

    private static final byte[] RED_COLOR_RGB = new byte[] { (byte) 0xfe, (byte) 0x00, (byte) 0x00 };

    /**
     * Written to row 0 of the global sheet when at least one global entry has other values.
     */
    private static final String WARNING_GLOBAL = "Note: The greyed translation values in the \"" + OTHER_VALUES
            + "\" rows of this worksheet will be over-written with the default values on importing this translations excel file. " +
            "To avoid unintended overwriting, either the i18n keys used in the models could be changed for the affected entries or the translation value that is most appropriate could be used for the default values in this excel file, before importing.";

    /**
     * Written to row 0 of the model sheet when at least one model translation has other values.
     */
    private static final String WARNING_MODEL = "Note: The translation values added in the comments of certain cells in this worksheet indicate that the corresponding models have more than one values for the same i18n key." +
            " Such values will be over-written with the default values on importing of this translations excel file." +
            "To avoid unintended overwriting, either the i18n keys used in the models could be changed for the affected entries or the translation value that is most appropriate could be used for the default values in this excel file, before importing.";

    private static final String NO_GLOBAL_ENTRIES = "There are no global translations, switch to \"" + MODEL_TRANSLATIONS + "\" worksheet to view model specific translations.";

    /**
     * Supplies the language codes for header and data columns. Headers and each row query
     * getSecondaryLanguageCodes separately, so the columns line up only if it returns the same
     * order on every call.
     */
    protected final LanguageProvider languageProvider;

    public TranslationsExcelExportWriter(LanguageProvider languageProvider) {
        this.languageProvider = languageProvider;
    }

    @Override
    public String getType() {
        return "excel";
    }

    @Override
    public void exportAndWrite(final Collection<Translation> content, final OutputStream outputStream) {
        // The workbook is closed when this try block exits, and a failure on close is wrapped in
        // FlowableException. Write failures from the overload are already FlowableException and
        // pass straight through.
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            exportAndWrite(workbook, content, outputStream);
        } catch (IOException e) {
            throw new FlowableException("Failed to close workbook", e);
        }
    }

    protected void exportAndWrite(final XSSFWorkbook workbook,
                                  final Collection<Translation> translations,
                                  final OutputStream outputStream) {

        // Create fonts
        final Font defaultFont = workbook.createFont();
        defaultFont.setBold(false);
        defaultFont.setFontHeightInPoints((short) 12);

        XSSFFont greyFont = workbook.createFont();
        greyFont.setBold(false);
        greyFont.setFontHeightInPoints((short) 12);
        greyFont.setColor(new XSSFColor(GREY_COLOR_RGB));

        XSSFFont warningFont = workbook.createFont();
        warningFont.setBold(true);
        warningFont.setFontHeightInPoints((short) 10);
        warningFont.setColor(new XSSFColor(RED_COLOR_RGB));

        XSSFFont infoFont = workbook.createFont();
        infoFont.setBold(true);
        infoFont.setFontHeightInPoints((short) 10);
        infoFont.setColor(new XSSFColor(BLUE_COLOR_RGB));

        Font headerFont = workbook.createFont();
        headerFont.setBold(true);
        headerFont.setFontHeightInPoints((short) 12);

        // Create styles
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.setFont(headerFont);
        headerStyle.setLocked(false);

        // Locked copy of the header style, used for the fixed column labels. Language code headers
        // keep the unlocked headerStyle.
        CellStyle headerLockedStyle = workbook.createCellStyle();
        headerLockedStyle.cloneStyleFrom(headerStyle);
        headerLockedStyle.setLocked(true);

        CellStyle dataStyle = workbook.createCellStyle();
        dataStyle.setVerticalAlignment(VerticalAlignment.TOP);
        dataStyle.setWrapText(true);
        dataStyle.setFont(defaultFont);
        // Unlocked so that translation value cells stay editable once the sheet is protected. Key
        // and model cells use the locked variant below.
        dataStyle.setLocked(false);

        CellStyle dataLockedStyle = workbook.createCellStyle();
        dataLockedStyle.cloneStyleFrom(dataStyle);
        dataLockedStyle.setLocked(true);

        // Locked and greyed, used for the read-only other-values row under each global entry.
        XSSFCellStyle dataLockedGreyStyle = workbook.createCellStyle();
        dataLockedGreyStyle.cloneStyleFrom(dataLockedStyle);
        dataLockedGreyStyle.setFont(greyFont);

        XSSFCellStyle warningStyle = workbook.createCellStyle();
        warningStyle.setVerticalAlignment(VerticalAlignment.TOP);
        warningStyle.setWrapText(true);
        warningStyle.setLocked(true);
        warningStyle.setFont(warningFont);

        // Same layout as the warning style but with the info font, used for the note that there
        // are no global entries.
        XSSFCellStyle infoStyle = workbook.createCellStyle();
        infoStyle.cloneStyleFrom(warningStyle);
        infoStyle.setFont(infoFont);

        // Create sheets
        XSSFSheet globalTranslationsSheet = workbook.createSheet(GLOBAL_TRANSLATIONS);

        configureGlobalSheet(globalTranslationsSheet, headerStyle, headerLockedStyle);

        XSSFSheet modelTranslationsSheet = workbook.createSheet(MODEL_TRANSLATIONS);
        configureModelSheet(modelTranslationsSheet, headerStyle, headerLockedStyle);

        // Data starts at row 2 because row 0 is kept for the note and row 1 holds the headers.
        int globalRowIndex = 2;
        int modelRowIndex = 2;

        List<Translation> globalTranslations = new ArrayList<>();
        boolean hasOtherGlobalValues = false;
        boolean hasOtherModelValues = false;

        // Model translations are written straight away in input order, one row each. Global ones
        // are collected first so they can be sorted before writing.
        for (Translation translation : translations) {
            if (translation.isGlobal()) {
                globalTranslations.add(translation);
            } else {
                addModelTranslationsDataRow(modelTranslationsSheet, modelRowIndex++, dataStyle, dataLockedStyle, translation);
                if (!hasOtherModelValues && translation.hasOtherValues()) {
                    hasOtherModelValues = true;
                }
            }
        }

        // Sorts by key ignoring case, so "b.label", "A.title", "a.name" are written as "a.name",
        // "A.title", "b.label".
        globalTranslations.sort(Comparator.comparing(Translation::getI18nKey, String.CASE_INSENSITIVE_ORDER));
        for (Translation translation : globalTranslations) {
            addGlobalTranslationsDataRow(globalTranslationsSheet, globalRowIndex++, dataStyle, dataLockedGreyStyle, dataLockedStyle, translation);
            // The second increment skips the other-values row written under each entry. Each
            // global entry takes two rows, so three entries fill rows 2–7 and leave globalRowIndex
            // at 8.
            globalRowIndex++;
            if (!hasOtherGlobalValues && translation.hasOtherValues()) {
                hasOtherGlobalValues = true;
            }
        }

        // The other-values warning takes precedence. The info note appears only when no global row
        // was written, because globalRowIndex is then still 2. Heights are in points, and -1
        // resets the row to the default height.
        if (hasOtherGlobalValues) {
            addWarningCell(globalTranslationsSheet, WARNING_GLOBAL, warningStyle, 45);
        } else if (globalRowIndex <= 2) {
            addWarningCell(globalTranslationsSheet, NO_GLOBAL_ENTRIES, infoStyle, -1);
        }

        if (hasOtherModelValues) {
            addWarningCell(modelTranslationsSheet, WARNING_MODEL, warningStyle, 60);
        }

        // Freeze panes and protect worksheet
        modelTranslationsSheet.createFreezePane(3, 1);
        globalTranslationsSheet.createFreezePane(3, 1);
        // Protection makes cells with locked styles read-only, while cells styled with
        // setLocked(false) stay editable.
        modelTranslationsSheet.protectSheet("");
        globalTranslationsSheet.protectSheet("");

        try {
            workbook.write(outputStream);
        } catch (IOException e) {
            throw new FlowableException("Failed to write excel file", e);
        }
    }

    /**
     * Writes the header at row 1: key in column 0, models in column 1, then the primary language
     * and the secondary languages from column 2. The two text labels are locked and the language
     * code headers are not. Default column width is 35 characters.
     */
    protected void configureGlobalSheet(XSSFSheet sheet, CellStyle headerStyle, CellStyle headerLockedStyle) {
        sheet.setDefaultColumnWidth(35);
        XSSFRow headerRow = sheet.createRow(1);
        headerRow.setRowStyle(headerStyle);
        int columnIndex = 0;
        createCellWithStyle(headerRow, columnIndex++, I18N_KEY, headerLockedStyle);
        createCellWithStyle(headerRow, columnIndex++, MODELS_USING_I18N_KEY, headerLockedStyle);
        createCellWithStyle(headerRow, columnIndex++, languageProvider.getPrimaryLanguageCode(), headerStyle);
        for (String languageCode : languageProvider.getSecondaryLanguageCodes()) {
            createCellWithStyle(headerRow, columnIndex++, languageCode, headerStyle);
        }
    }

    /**
     * Same layout as the global header except that column 0 holds the model name and column 1 the
     * key, which is why the extractor reads keys from column 1 on this sheet.
     */
    protected void configureModelSheet(XSSFSheet sheet, CellStyle headerStyle, CellStyle headerLockedStyle) {
        sheet.setDefaultColumnWidth(35);
        XSSFRow headerRow = sheet.createRow(1);
        headerRow.setRowStyle(headerStyle);
        int columnIndex = 0;
        createCellWithStyle(headerRow, columnIndex++, MODEL_NAME, headerLockedStyle);
        createCellWithStyle(headerRow, columnIndex++, I18N_KEY, headerLockedStyle);
        createCellWithStyle(headerRow, columnIndex++, languageProvider.getPrimaryLanguageCode(), headerStyle);
        for (String languageCode : languageProvider.getSecondaryLanguageCodes()) {
            createCellWithStyle(headerRow, columnIndex++, languageCode, headerStyle);
        }
    }

    protected void createCellWithStyle(Row row, int columnIndex, String value, CellStyle cellStyle) {
        Cell cell = row.createCell(columnIndex);
        cell.setCellValue(value);
        cell.setCellStyle(cellStyle);
    }

    /**
     * The cell is created and styled even when there is no value, so an empty language cell still
     * carries the unlocked style and can be filled in after export.
     */
    protected void createCellWithStyle(Row row, int columnIndex, TranslationValue value, CellStyle cellStyle) {
        Cell cell = row.createCell(columnIndex);
        cell.setCellStyle(cellStyle);
        if (value != null && value.getValue() != null) {
            cell.setCellValue(value.getValue());
        }
    }

    /**
     * Writes two rows: the editable entry at rowIndex and a locked grey other-values row at
     * rowIndex + 1, so the caller must advance by two. The second row puts "<key> - Other values"
     * in column 0, leaves column 1 empty, and puts each language's other values under the matching
     * language column.
     */
    protected void addGlobalTranslationsDataRow(XSSFSheet sheet, int rowIndex, CellStyle dataStyle, CellStyle otherDataStyle, CellStyle dataLockedStyle, Translation translation) {
        Row dataRow = sheet.createRow(rowIndex);
        dataRow.setRowStyle(dataStyle);

        Row otherValuesDataRow = sheet.createRow(rowIndex + 1);
        otherValuesDataRow.setRowStyle(otherDataStyle);

        int columnIndex = 0;
        createCellWithStyle(dataRow, columnIndex++, translation.getI18nKey(), dataLockedStyle);
        createCellWithStyle(dataRow, columnIndex++, extractModelNameAndKeyValues(translation.getModels()), dataLockedStyle);

        createCellWithStyle(dataRow, columnIndex++, translation.getTranslationValue(languageProvider.getPrimaryLanguageCode()), dataStyle);
        createCellWithStyle(otherValuesDataRow, 0, translation.getI18nKey() + " - " + OTHER_VALUES, otherDataStyle);

        int otherValuesColumnIndex = 2;
        // Starts at column 2 so that the other values sit directly under the primary language
        // value.
        createCellWithStyle(otherValuesDataRow, otherValuesColumnIndex++, extractTranslationValueOtherValues(translation.getTranslationValue(languageProvider.getPrimaryLanguageCode())), otherDataStyle);

        for (String languageCode : languageProvider.getSecondaryLanguageCodes()) {
            TranslationValue translationValue = translation.getTranslationValue(languageCode);
            createCellWithStyle(dataRow, columnIndex++, translationValue, dataStyle);
            createCellWithStyle(otherValuesDataRow, otherValuesColumnIndex++, extractTranslationValueOtherValues(translationValue), otherDataStyle);
        }
    }

    /**
     * Writes a single row. Extra values are attached as cell comments instead of an extra row, so
     * the caller advances by one.
     */
    protected void addModelTranslationsDataRow(XSSFSheet sheet, int rowIndex, CellStyle dataStyle, CellStyle dataLockedStyle, Translation translation) {
        Row dataRow = sheet.createRow(rowIndex);
        dataRow.setRowStyle(dataStyle);

        int columnIndex = 0;
        createCellWithStyle(dataRow, columnIndex++, extractModelNameAndKeyValues(translation.getModels()), dataLockedStyle);
        createCellWithStyle(dataRow, columnIndex++, translation.getI18nKey(), dataLockedStyle);

        TranslationValue primaryTranslationValue = translation.getTranslationValue(languageProvider.getPrimaryLanguageCode());
        createCellWithStyle(dataRow, columnIndex++, primaryTranslationValue, dataStyle);
        if (primaryTranslationValue != null && primaryTranslationValue.hasOtherValues()) {
            // columnIndex was already incremented in the call above, so columnIndex - 1 is the
            // cell just created.
            Cell translationCell = dataRow.getCell(columnIndex - 1);
            addComment(translationCell, extractTranslationValueOtherValuesForComment(primaryTranslationValue));
        }

        for (String languageCode : languageProvider.getSecondaryLanguageCodes()) {
            TranslationValue translationValue = translation.getTranslationValue(languageCode);
            createCellWithStyle(dataRow, columnIndex++, translationValue, dataStyle);
            if (translationValue != null && translationValue.hasOtherValues()) {
                Cell translationCell = dataRow.getCell(columnIndex - 1);
                addComment(translationCell, extractTranslationValueOtherValuesForComment(translationValue));
            }
        }
    }

    /**
     * Gives one "name (key)" line per model, for example "Order form (orderForm)\nInvoice
     * (invoice)". Returns null for a null or empty collection.
     */
    protected String extractModelNameAndKeyValues(Collection<ModelInfo> infos) {
        if (infos != null && !infos.isEmpty()) {
            return infos.stream()
                    .map(m -> m.getModelName() + " (" + m.getModelKey() + ")")
                    .collect(Collectors.joining("\n"));
        }
        return null;
    }

    protected String extractTranslationValueOtherValues(TranslationValue translationValue) {
        return extractTranslationValueOtherValues(translationValue, "");
    }

    protected String extractTranslationValueOtherValuesForComment(TranslationValue translationValue) {
        return extractTranslationValueOtherValues(translationValue, "Other values:\n");
    }

    /**
     * Returns null when the value or its other-values list is null or empty, which leaves the
     * target cell blank and adds no comment text. For other values ["a", "b"] with the comment
     * prefix, the result is "Other values:\na\n\nb".
     */
    protected String extractTranslationValueOtherValues(TranslationValue translationValue, String prefix) {
        if (translationValue == null) {
            return null;
        }
        Collection<String> otherValues = translationValue.getOtherValues();
        if (otherValues != null && !otherValues.isEmpty()) {
            return prefix + String.join("\n\n", otherValues);
        }
        return null;
    }

    /**
     * Row 0 is free because data and headers start lower. Merging columns 0–2 lets the wrapped
     * note span the first three columns at the given height in points.
     */
    protected void addWarningCell(Sheet sheet, String value, CellStyle cellStyle, int height) {
        Row warningRow = sheet.createRow(0);
        warningRow.setHeightInPoints(height);
        Cell warningCell = warningRow.createCell(0);
        warningCell.setCellStyle(cellStyle);
        warningCell.setCellValue(value);
        sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 2));
    }

    /**
     * The anchor sets the comment box: it starts at the cell and is one column wide and two rows
     * tall.
     */
    protected void addComment(Cell cell, String commentText) {
        Sheet sheet = cell.getSheet();
        Workbook workbook = sheet.getWorkbook();
        CreationHelper factory = workbook.getCreationHelper();
        Drawing drawing = sheet.createDrawingPatriarch();
        ClientAnchor anchor = factory.createClientAnchor();

        anchor.setCol1(cell.getColumnIndex());
        anchor.setCol2(cell.getColumnIndex() + 1);

        Row row = cell.getRow();
        anchor.setRow1(row.getRowNum());
        anchor.setRow2(row.getRowNum() + 2);

        Comment comment = drawing.createCellComment(anchor);
        RichTextString richText = factory.createRichTextString(commentText);
        comment.setString(richText);
        cell.setCellComment(comment);
    }
}
