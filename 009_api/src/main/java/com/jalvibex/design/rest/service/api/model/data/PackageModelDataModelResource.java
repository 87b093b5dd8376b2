/*
 * Serves REST endpoints that return or download the variable data model of a package, or of one
 * model inside a package. Every endpoint first resolves the model through the inherited workspace
 * lookups. It then collects the model's variables, including references, through
 * getModelVariableInfos. The two JSON endpoints wrap that collection with the model key and type
 * in a DataModelResponse. The export endpoint instead picks an ExportContentWriter by the export
 * type in the path and streams the collection into the servlet response as a file attachment.
 */
package com.jalvibex.design.rest.service.api.model.data;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.ExportContentWriter;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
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
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PackageModelDataModelResource extends BaseModelResource {

    /**
     * Serves two roles: it is the produces value of the export mapping, and it is the content type
     * actually written when the export type is "excel".
     */
    protected static final String APPLICATION_XLSX_VALUE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=UTF-8";

    /**
     * Export writers keyed by ExportContentWriter.getType(). The export endpoint looks up the
     * {exportType} path segment here, so a writer's type string must match that segment exactly,
     * e.g. "excel".
     */
    protected final Map<String, ExportContentWriter<Collection<ModelVariableInfo>>> exportContentWriters;

    public PackageModelDataModelResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService, ModelService modelService,
            ObjectProvider<ExportContentWriter<Collection<ModelVariableInfo>>> contentWriter) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        // Collectors.toMap throws IllegalStateException on a duplicate key, so two writer beans
        // reporting the same type make construction of this controller fail. The resulting map
        // does not keep the ordered-stream order. With no writer beans the map is empty, and every
        // export request is rejected.
        this.exportContentWriters = contentWriter.orderedStream()
                .collect(Collectors.toMap(ExportContentWriter::getType, Function.identity()));
    }

    @ApiOperation(nickname = "getPackageDataModel", value = "Get Package Data Model", produces = "application/json", tags = "Packages")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/data-model", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataModelResponse getPackageDataModel(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey) {

        // The data model is extracted from the package model itself, using the same extractor path
        // as the single-model endpoint below.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        return extractDataModelWithReferences(packageModel);
    }
    
    @ApiOperation(nickname = "exportPackageDataModel", value = "Export Package Data Model", produces = "application/json", tags = "Packages")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/data-model/export-{exportType}", produces = APPLICATION_XLSX_VALUE)
    public void exportPackageDataModel(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "exportType", value = "The type of the export", allowableValues = "excel") @PathVariable String exportType,
            HttpServletResponse response) throws IOException {

        // The writer is resolved before the package is loaded, so an unsupported type fails fast
        // with FlowableIllegalArgumentException. For example, export-csv fails here when only an
        // "excel" writer is registered.
        ExportContentWriter<Collection<ModelVariableInfo>> exportContentWriter = exportContentWriters.get(exportType);
        if (exportContentWriter == null) {
            throw new FlowableIllegalArgumentException("Export type " + exportType + " is not supported");
        }

        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);
        Collection<ModelVariableInfo> variableInfos = getModelVariableInfos(packageModel);

        // Status and headers are set before the output stream is opened, because they cannot be
        // changed once body bytes are committed.
        response.setStatus(HttpStatus.OK.value());
        String contentType;
        String filenameSuffix;
        // Content type and filename suffix are chosen from the export type name, not from the
        // writer. A registered writer whose type is neither "excel" nor "json" gets octet-stream
        // and no suffix. For example, a package named "Orders" exported as "excel" downloads as
        // "Orders-data-model.xlsx".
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
        // Passing UTF-8 makes ContentDisposition encode the filename, so package names with
        // non-ASCII characters still produce a valid header.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                .filename(packageModel.getName() + "-data-model" + filenameSuffix, StandardCharsets.UTF_8)
                .build()
                .toString());

        // Try-with-resources closes the stream once the writer returns or throws. An IOException
        // from the writer propagates after the status and headers have already been set.
        try (ServletOutputStream outputStream = response.getOutputStream()) {
            exportContentWriter.exportAndWrite(variableInfos, outputStream);
        }
    }


    @ApiOperation(nickname = "getModelDataModel", value = "Get Model Data Model", produces = "application/json", tags = {"Packages", "Models"})
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/data-model", produces = MediaType.APPLICATION_JSON_VALUE)
    public DataModelResponse getModelDataModel(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey) {


        // Same flow as the package endpoint, but for one model located through its package, so the
        // response describes only that model's variables.
        Model model = getModelInPackageAndWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, false, false);
        return extractDataModelWithReferences(model);
    }

    /**
     * Shared by both GET endpoints so that package and model requests return the same response
     * shape: key, type and the extracted variables.
     */
    protected DataModelResponse extractDataModelWithReferences(Model model) {
        Collection<ModelVariableInfo> variableInfos = getModelVariableInfos(model);
        DataModelResponse response = new DataModelResponse();
        response.setModelKey(model.getKey());
        response.setModelType(model.getModelType());

        response.setVariableInfo(variableInfos);

        return response;
    }

    /**
     * Builds a new extractor for each call, bound to the model id. Both the JSON endpoints and the
     * export go through here, so they see the same variable set for a given model.
     */
    protected Collection<ModelVariableInfo> getModelVariableInfos(Model model) {
        return modelService.createVariableExtractor()
                .modelId(model.getId())
                .extractWithReferences();
    }
}
