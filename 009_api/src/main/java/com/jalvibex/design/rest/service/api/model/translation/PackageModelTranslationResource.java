/*
 * Exposes REST endpoints that export a package's translations as a downloadable file and import
 * translations from an uploaded file back into the package's models. Both paths first run the
 * license check and resolve the workspace and package. They then query the package's BPMN, CMMN,
 * form and page models, including shared workspace models, with content loaded. Export hands those
 * models to the extractor, sorts the resulting translations and streams them through a writer
 * chosen by the exportType path segment. Import parses the upload with the Excel extractor, lets
 * an optional interceptor see the result, and applies it through the importer.
 */
package com.jalvibex.design.rest.service.api.model.translation;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.ExportContentWriter;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class PackageModelTranslationResource extends BaseModelResource {
    
    /**
     * MIME type for .xlsx spreadsheets, kept as a constant string so the mapping annotations can
     * use it as well as the response header.
     */
    private static final String APPLICATION_XLSX_VALUE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8";
    private static final Collection<ModelType> MODEL_TYPES_FOR_TRANSLATIONS = EnumSet.of(ModelType.bpmn, ModelType.cmmn, ModelType.form, ModelType.page);
    /**
     * Orders translations by the first model's name(key) label ignoring case, with translations
     * that have no models placed last, and then by i18n key.
     */
    private static final Comparator<Translation> TRANSLATION_BY_NAME_AND_I18N_KEY_COMPARATOR;
    
    static {
        
        Comparator<Translation> translationByNameComparator = Comparator.comparing((Translation translation) -> {
            Collection<Translation.ModelInfo> models = translation.getModels();
            if (models != null && !models.isEmpty()) {
                // Only the first element of the collection counts, so when models were added
                // through addModel's LinkedHashSet, the first model added decides the sort label.
                Translation.ModelInfo modelInfo = models.iterator().next();
                // Example: model name Order with key order1 gives the label Order(order1).
                return modelInfo.getModelName() + "(" + modelInfo.getModelKey() + ")";
            }
            
            // A null label sorts after every non-null label because of nullsLast.
            return null;
        }, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
        // Ties on the model label, such as two keys from the same model, are broken by i18n key
        // ignoring case.
        TRANSLATION_BY_NAME_AND_I18N_KEY_COMPARATOR = translationByNameComparator.thenComparing(Translation::getI18nKey, String.CASE_INSENSITIVE_ORDER);
    }
    
    protected final LicenseCheckService licenseCheckService;
    protected final TranslationsExtractor translationsExtractor;
    protected final TranslationsExcelExtractor translationsExcelExtractor;
    protected final Map<String, ExportContentWriter<Collection<Translation>>> translationsExportWriters;
    protected final TranslationsImporter translationsImporter;
    protected final DesignRestApiInterceptor restApiInterceptor;
    
    public PackageModelTranslationResource(WorkspaceResourceService workspaceResourceService,
            WorkspacePermissionService workspacePermissionService, ModelService modelService,
            LicenseCheckService licenseCheckService,
            TranslationsExtractor translationsExtractor,
            TranslationsExcelExtractor translationsExcelExtractor,
            ObjectProvider<ExportContentWriter<Collection<Translation>>> translationsExportWriters,
            TranslationsImporter translationsImporter,
            ObjectProvider<DesignRestApiInterceptor> restApiInterceptor) {
        
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.licenseCheckService = licenseCheckService;
        this.translationsExtractor = translationsExtractor;
        this.translationsExcelExtractor = translationsExcelExtractor;
        // Writers are indexed by their getType value, which the export path segment must match
        // exactly. Two writers reporting the same type make toMap throw IllegalStateException
        // during construction.
        this.translationsExportWriters = translationsExportWriters.orderedStream()
                .collect(Collectors.toMap(ExportContentWriter::getType, Function.identity()));
        this.translationsImporter = translationsImporter;
        // The interceptor is optional; when no such bean exists this field is null and import
        // skips that step.
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }
    
    @ApiOperation(nickname = "exportPackageTranslations", value = "Export package translations", 
            consumes = MediaType.APPLICATION_JSON_VALUE, 
            produces = APPLICATION_XLSX_VALUE + "," + MediaType.APPLICATION_JSON_VALUE, 
            tags = { "Packages" })
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to export the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/translations/export-{exportType}",
            produces = {APPLICATION_XLSX_VALUE, MediaType.APPLICATION_JSON_VALUE})
    public void exportPackageTranslations(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey, 
            @ApiParam(name = "exportType", value = "The type of the export", allowableValues = "excel") @PathVariable String exportType,
            @ModelAttribute ExportTranslationsRequest request,
            HttpServletResponse response) throws IOException {
        
        // The license check runs before any lookup or writer selection, so an unlicensed call
        // fails without touching the workspace.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });
        
        // Unknown export types fail here, before the response status or headers are set.
        ExportContentWriter<Collection<Translation>> translationsExportWriter = translationsExportWriters.get(exportType);
        if (translationsExportWriter == null) {
            throw new FlowableIllegalArgumentException("Export type " + exportType + " is not supported");
        }
        
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, true);
        
        // The query covers the package's models of the four translation types, including those
        // from shared workspaces, with their content loaded.
        List<Model> models = createModelQuery(workspace)
                .packageModelId(packageModel.getId())
                .includeSharedWorkspaceModels()
                .includeContent()
                .modelTypes(MODEL_TYPES_FOR_TRANSLATIONS)
                .list();
        Map<String, Translation> translations = translationsExtractor.extractTranslations(packageModel, models);
        
        response.setStatus(HttpStatus.OK.value());
        
        String contentType;
        String filenameSuffix;
        // Content type and file suffix follow the exportType string, not the writer. A writer
        // registered under any other type still runs, but with an octet-stream type and no suffix.
        if ("excel".equals(exportType)) {
            contentType = APPLICATION_XLSX_VALUE;
            filenameSuffix = ".xlsx";
            
        } else if ("json".equals(exportType)) {
            contentType = MediaType.APPLICATION_JSON_VALUE;
            filenameSuffix = ".json";
            
        } else {
            contentType = MediaType.APPLICATION_OCTET_STREAM_VALUE;
            filenameSuffix = "";
        }
        
        response.setContentType(contentType);
        // The filename is the package name plus -translations and the suffix, so a package Orders
        // exported as excel gives Orders-translations.xlsx. Passing UTF-8 lets non-ASCII package
        // names be encoded in the header.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, 
                ContentDisposition.attachment().filename(packageModel.getName() + "-translations" + filenameSuffix, StandardCharsets.UTF_8).build().toString());
        
        // The extractor returns a keyed map, so its values are copied into a list and sorted to
        // give the output a fixed order.
        List<Translation> sortedTranslations = new ArrayList<>(translations.values());
        sortedTranslations.sort(TRANSLATION_BY_NAME_AND_I18N_KEY_COMPARATOR);
        
        // Status and headers are set before the output stream is obtained and written;
        // try-with-resources closes the stream once the writer returns.
        try (ServletOutputStream outputStream = response.getOutputStream()) {
            translationsExportWriter.exportAndWrite(sortedTranslations, outputStream);
        }
    }
    
    @ApiOperation(nickname = "importPackageTranslations", value = "Import package translations", 
            consumes = MediaType.APPLICATION_JSON_VALUE, 
            tags = { "Packages" })
    @ApiResponses(value = {
        @ApiResponse(code = 204, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to import translations into the package.")
    })
    @PostMapping("/workspaces/{workspaceKey}/{packageType}s/{packageKey}/translations/import")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void importPackageTranslations(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey, 
            @ModelAttribute ImportTranslationsRequest request) throws IOException {
        
        // Same license check as export, run before the workspace and package lookups.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });
        
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, true);
        
        MultipartFile file = request.getFile();
        // A request without a file part is rejected as an illegal argument, after the package has
        // been resolved.
        if (file == null) {
            throw new FlowableIllegalArgumentException("Import file is missing");
        }
        
        final Map<String, Translation> translations;
        // The upload is always parsed as Excel, whichever export writers exist; the stream is
        // closed once parsing ends.
        try (InputStream stream = file.getInputStream()) {
            translations = translationsExcelExtractor.extractTranslations(stream);
        }
        
        
        // The interceptor sees the parsed translations before any model is touched, and it runs
        // even when the map is empty.
        if (restApiInterceptor != null) {
            restApiInterceptor.importPackageTranslations(workspace, packageModel, translations);
        }
        
        // An empty import skips the model query and the importer, yet the request still returns
        // 204.
        if (!translations.isEmpty()) {
            List<Model> models = createModelQuery(workspace)
                    .packageModelId(packageModel.getId())
                    .includeSharedWorkspaceModels()
                    .includeContent()
                    .modelTypes(MODEL_TYPES_FOR_TRANSLATIONS)
                    .list();
            // The models are queried exactly as on export, so an import targets the same set of
            // models that an export of this package lists.
            translationsImporter.importTranslationsIntoModels(packageModel, models, translations);
        }
    }
}
