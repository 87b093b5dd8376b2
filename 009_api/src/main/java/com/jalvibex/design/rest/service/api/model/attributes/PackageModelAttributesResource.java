/*
 * Serves a download of the attributes of the models in one package, in a format chosen by the last
 * path segment. The constructor indexes the available export writers by their type. Each request
 * checks the license and picks the writer for the requested type. It then loads the package and
 * its models with content, and lets the attributes extractor turn them into ModelWithAttributes
 * entries. Finally it streams the writer's output into the servlet response under an attachment
 * header.
 */
package com.jalvibex.design.rest.service.api.model.attributes;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.ExportContentWriter;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.model.translation.ExportTranslationsRequest;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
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
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PackageModelAttributesResource extends BaseModelResource {
    /**
     * XLSX media type with a UTF-8 charset, used both as the documented produces value and as the
     * Content-Type actually sent for the excel export.
     */
    private static final String APPLICATION_XLSX_VALUE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8";

    protected final LicenseCheckService licenseCheckService;
    protected final ModelAttributesExtractor modelAttributesExtractor;
    /**
     * Lookup from export type, the part of the path after "export-", to the writer that produces
     * it; filled once in the constructor and only read afterwards.
     */
    protected final Map<String, ExportContentWriter<Collection<ModelWithAttributes>>> modelAttributesExportWriters;

    public PackageModelAttributesResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService, LicenseCheckService licenseCheckService, ModelAttributesExtractor modelAttributesExtractor,
            ObjectProvider<ExportContentWriter<Collection<ModelWithAttributes>>> modelAttributesExportWriters) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.licenseCheckService = licenseCheckService;
        this.modelAttributesExtractor = modelAttributesExtractor;
        // Writers are keyed by getType(), and Collectors.toMap throws IllegalStateException when
        // two writers report the same type, so each type must be unique or the resource cannot be
        // built. With no writers at all the map is empty and every export request is rejected as
        // unsupported.
        this.modelAttributesExportWriters = modelAttributesExportWriters.orderedStream().collect(Collectors.toMap(ExportContentWriter::getType, Function.identity()));
    }

    @ApiOperation(
        nickname = "exportPackageModelAttributes",
        value = "Export package model attributes",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = APPLICATION_XLSX_VALUE + "," + MediaType.APPLICATION_JSON_VALUE,
        tags = { "Packages" }
    )
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to export the model attributes for the package.")
    })
    @GetMapping(value = {
        "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/attributes/export-{exportType}",
    }, produces = { APPLICATION_XLSX_VALUE, MediaType.APPLICATION_JSON_VALUE })
    public void exportModelAttributesForPackage(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "exportType", value = "The type of the export", allowableValues = "excel") @PathVariable String exportType,
            @ModelAttribute ExportTranslationsRequest request,
            HttpServletResponse response) throws IOException {

        // The license check runs before anything else, so an unlicensed call fails even for an
        // unknown export type.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);
        final ExportContentWriter<Collection<ModelWithAttributes>> exportWriter = modelAttributesExportWriters.get(exportType);

        // An unknown type, for example "export-pdf" with no writer of type "pdf", stops here
        // before the workspace or package is read.
        if (exportWriter == null) {
            throw new FlowableIllegalArgumentException("Export type " + exportType + " is not supported");
        }

        final Workspace workspace = getWorkspaceByKey(workspaceKey);

        final Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, true);
        // Models are selected by the package model's id. The query also pulls in models from
        // shared workspaces and loads their content, which the extractor reads attributes from.
        final List<Model> models = createModelQuery(workspace)
                .packageModelId(packageModel.getId())
                .includeSharedWorkspaceModels()
                .includeContent()
                .list();

        final Collection<ModelWithAttributes> modelsWithAttributes = modelAttributesExtractor.extractAttributes(packageModel, models);

        // Status and headers are set before the output stream is opened, since once the writer
        // starts writing the response may be committed and later header changes would be lost.
        response.setStatus(HttpStatus.OK.value());

        final String contentType;
        final String filenameSuffix;

        // Only "excel" gets the XLSX type and suffix; any other registered writer type is sent as
        // a generic octet stream with no file extension.
        if ("excel".equals(exportType)) {
            contentType = APPLICATION_XLSX_VALUE;
            filenameSuffix = ".xlsx";

        } else {
            contentType = MediaType.APPLICATION_OCTET_STREAM_VALUE;
            filenameSuffix = "";
        }

        response.setContentType(contentType);
        // A package named "Orders" exported as excel gets the filename "Orders-attributes.xlsx";
        // passing UTF-8 lets ContentDisposition encode non-ASCII package names.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION,
                ContentDisposition.attachment()
                        .filename(packageModel.getName() + "-attributes" + filenameSuffix, StandardCharsets.UTF_8)
                        .build()
                        .toString()
        );

        // try-with-resources closes the servlet stream after writing, also when the writer throws;
        // an IOException from the writer propagates to the caller.
        try (ServletOutputStream outputStream = response.getOutputStream()) {
            exportWriter.exportAndWrite(modelsWithAttributes, outputStream);
        }
    }

}
