/*
 * Reads an Excel workbook in the layout written by TranslationsExcelExportWriter back into
 * translations keyed by i18n key. The global sheet is read first with keys in column 0, then the
 * model sheet with keys in column 1. Both go into one LinkedHashMap, so a key found on both sheets
 * gathers values from both into the same Translation, and keys keep the order they were first
 * seen. For each sheet, the header row maps language codes to columns, and then data rows from row
 * 2 are read until the first row without a key. A missing sheet is skipped, but a sheet whose
 * header has no recognised language code aborts the import.
 */
package com.jalvibex.design.rest.service.api.model.translation;

import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.design.rest.service.api.model.translation.Translation.TranslationValue;
import com.jalvibex.palette.api.PaletteRepositoryService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.stereotype.Component;

@Component
public class TranslationsExcelExtractor {

    protected final LanguageProvider languageProvider;
    protected final PaletteRepositoryService paletteRepositoryService;

    public TranslationsExcelExtractor(LanguageProvider languageProvider, PaletteRepositoryService paletteRepositoryService) {
        this.languageProvider = languageProvider;
        this.paletteRepositoryService = paletteRepositoryService;
    }

    public Map<String, Translation> extractTranslations(InputStream stream) {
        try (Workbook workbook = new XSSFWorkbook(stream)) {
            return extractTranslations(workbook);
        } catch (IOException e){
            // Any IOException while opening, reading or closing the workbook is wrapped in
            // FlowableException.
            throw new FlowableException("Failed to read translations excel");
        }
    }

    protected Map<String, Translation> extractTranslations(Workbook workbook) {

        Map<String, Translation> translations = new LinkedHashMap<>();

        Sheet globalSheet = workbook.getSheet(TranslationsExcelExportWriter.GLOBAL_TRANSLATIONS);
        if (globalSheet != null) {
            readTranslations(globalSheet, 0, translations);
        }

        Sheet modelsSheet = workbook.getSheet(TranslationsExcelExportWriter.MODEL_TRANSLATIONS);
        if (modelsSheet != null) {
            readTranslations(modelsSheet, 1, translations);
        }

        return translations;
    }

    protected void readTranslations(Sheet sheet, int i18nKeyColumn, Map<String, Translation> translations) {
        Map<String, Integer> langCodeMapping = getLanguageCodeColumnMapping(sheet);
        // An empty mapping means none of the configured languages appear in header row 1, so the
        // sheet cannot be read.
        if (langCodeMapping.isEmpty()) {
            throw new FlowableIllegalArgumentException("Error reading translations from excel file - No matching language codes.");
        }

        // Reading starts below the header and stops at the first missing row, blank key cell or
        // empty key, so rows after such a gap are never read.
        int startRow = 2;
        Row row = sheet.getRow(startRow++);
        while (row != null) {
            Cell keyCell = row.getCell(i18nKeyColumn);
            if (keyCell == null || keyCell.getCellType() == CellType.BLANK) {
                break;
            }
            String key = keyCell.getStringCellValue();
            if (StringUtils.isEmpty(key)) {
                break;
            }
            // Skips the greyed other-values rows of the global sheet, so their contents are never
            // imported.
            if (key.endsWith(TranslationsExcelExportWriter.OTHER_VALUES)) {
                row = sheet.getRow(startRow++);
                continue;
            }

            for (Map.Entry<String, Integer> entry : langCodeMapping.entrySet()) {
                String langCode = entry.getKey();
                Integer column = entry.getValue();

                Cell valueCell = row.getCell(column);
                if (valueCell == null || valueCell.getCellType() == CellType.BLANK) {
                    continue;
                }
                String value = valueCell.getStringCellValue();
                if (StringUtils.isNotEmpty(value)) {
                    // The Translation is created only when a non-empty value is found, so a key
                    // with no values in any mapped language does not appear in the result.
                    Translation translation = translations.computeIfAbsent(key, Translation::new);
                    TranslationValue translationValue = translation.findOrCreateTranslationValue(langCode);
                    translationValue.addValue(value);
                }
            }

            row = sheet.getRow(startRow++);
        }
    }

    protected Map<String, Integer> getLanguageCodeColumnMapping(Sheet sheet) {
        Row headerRow = sheet.getRow(1);
        if (headerRow == null) {
            return Collections.emptyMap();
        }
        // Scans header row 1 from column 2, stopping at the first blank cell, at column 100, or
        // once every configured language has been found. Unknown codes are skipped but scanning
        // goes on. With primary "en", secondary ["de", "fr"] and headers en, es, de, fr, the
        // result is en→2, de→4, fr→5.
        int startColumn = 2;
        Map<String, Integer> mappings = new LinkedHashMap<>();
        String primaryLanguageCode = languageProvider.getPrimaryLanguageCode();
        Collection<String> secondaryLanguageCodes = languageProvider.getSecondaryLanguageCodes();
        while (startColumn < 100 && mappings.size() < (secondaryLanguageCodes.size() + 1)) {
            Cell cell = headerRow.getCell(startColumn++);
            if (cell == null || cell.getCellType() == CellType.BLANK) {
                break;
            }
            String langCode = cell.getStringCellValue();
            if (StringUtils.isNotEmpty(langCode) && (langCode.equals(primaryLanguageCode) || secondaryLanguageCodes.contains(langCode))) {
                mappings.put(langCode, startColumn - 1);
            }
        }
        return mappings;
    }
}
