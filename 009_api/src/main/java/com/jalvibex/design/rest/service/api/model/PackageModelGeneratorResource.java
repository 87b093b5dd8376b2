/*
 * Exposes REST endpoints that generate model definitions for a package from an Open API
 * specification or from a Salesforce connection. It also offers two Salesforce lookups that
 * describe one object or list the available ones. Every endpoint first looks up the workspace and
 * the package named in the path. The multipart Open API endpoint turns the uploaded file or URL,
 * plus optional settings, into an OpenApiModelGeneratorRequest and hands it to generateOpenApi,
 * which picks the source and runs a fresh OpenApiModelGenerator. The Salesforce endpoints delegate
 * to the injected SalesforceConnectionService, either directly or through a
 * SalesforceModelGenerator built for each request.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.generator.EntityInfoResponse;
import com.jalvibex.design.rest.service.api.model.generator.EntityListResponse;
import com.jalvibex.design.rest.service.api.model.generator.ModelGeneratorResponse;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiGeneratorSettings;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiModelGenerator;
import com.jalvibex.design.rest.service.api.model.generator.openapi.OpenApiModelGeneratorRequest;
import com.jalvibex.design.rest.service.api.model.generator.salesforce.SalesforceConnectionService;
import com.jalvibex.design.rest.service.api.model.generator.salesforce.SalesforceGeneratorSettings;
import com.jalvibex.design.rest.service.api.model.generator.salesforce.SalesforceModelGenerator;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Inherits the workspace, permission and model services from BaseModelResource and adds what the
 * generators need: the license service, the JSON mapper and the Salesforce connection service.
 */
@RestController
public class PackageModelGeneratorResource extends BaseModelResource {

    /**
     * Called before Open API generation and before listing Salesforce objects, and passed to the
     * Salesforce generator's generateModels.
     */
    protected final LicenseCheckService licenseCheckService;
    /**
     * One mapper serves every use here: parsing uploaded JSON, parsing settings strings, and
     * backing each generator created in this class.
     */
    protected final ObjectMapper objectMapper;
    /**
     * Backs the describe and list endpoints directly and is passed into each new
     * SalesforceModelGenerator.
     */
    protected final SalesforceConnectionService salesforceConnectionService;

    /**
     * Bound from flowable.design.generator.open-api.resolve-urls and false when that property is
     * absent. While it is false, generateOpenApi rejects any request whose chosen source is a URL.
     */
    @Value("${flowable.design.generator.open-api.resolve-urls:false}")
    protected boolean resolveOpenApiUrlsEnabled;

    /**
     * Only the first three services go to BaseModelResource; the other three are kept here for the
     * generator endpoints.
     */
    public PackageModelGeneratorResource(WorkspaceResourceService workspaceResourceService,
                                         WorkspacePermissionService workspacePermissionService,
                                         ModelService modelService,
                                         LicenseCheckService licenseCheckService,
                                         ObjectMapper objectMapper,
                                         SalesforceConnectionService salesforceConnectionService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.objectMapper = objectMapper;
        this.licenseCheckService = licenseCheckService;
        this.salesforceConnectionService = salesforceConnectionService;
    }

    /**
     * Builds the generator request from the multipart parts and delegates to generateOpenApi. When
     * both a file and a URL are sent, the file wins and the url part is ignored. When neither is
     * sent, the request fails before any settings are parsed.
     */
    @ApiOperation(nickname = "generateOpenApiMultipart",
            value = "Generates model definitions for a Open API specification. The generator can be configured using a 'settings' JSON object.",
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE,
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = { "Generate" })
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Indicates the request was successful."),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Indicates the request was invalid.")
    })
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/generate/openapi",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE
    )
    public ModelGeneratorResponse generateOpenApiMultipart(
            @ApiParam(name = "workspaceKey", value = "The key of the workspace")
            @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package")
            @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package")
            @PathVariable String packageKey,
            @ApiParam(name = "file", value = "The Open API yaml or json specification")
            @RequestPart(value = "file", required = false) MultipartFile openApiFile,
            @ApiParam(name = "url", value = "A URL pointing to a publicly available Open API yaml or json specification. Must be enabled in the environment by an admin.")
            @RequestPart(value = "url", required = false) String url,
            @ApiParam(name = "settings", value = "The generator settings JSON string.")
            @RequestPart(value = "settings", required = false) String generatorSettings
    ) throws Exception {

        // The license is checked before any lookup, so an unlicensed call fails first;
        // generateOpenApi runs the same check again on its own.
        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The returned package is discarded; only the lookup itself is wanted here.
        getPackageInWorkspace(workspace, packageType, packageKey, false);

        OpenApiModelGeneratorRequest modelGeneratorRequest = new OpenApiModelGeneratorRequest();

        if (openApiFile != null) {
            String originalFilename = openApiFile.getOriginalFilename();
            // The match is on the raw suffix with no dot, and endsWith is case sensitive. So
            // 'spec.yaml' and 'spec.yml' are read as YAML text, while 'spec.YAML' falls through to
            // the error below.
            if (originalFilename.endsWith("yml") || originalFilename.endsWith("yaml")) {
                modelGeneratorRequest.setOpenApiYml(new String(openApiFile.getBytes(), StandardCharsets.UTF_8));

            } else if (originalFilename.endsWith("json")) {
                try (InputStream inputStream = openApiFile.getInputStream()) {
                    // The root of the JSON must be an object because the tree is cast to
                    // ObjectNode. A top-level array fails here with a ClassCastException rather
                    // than the argument exception.
                    modelGeneratorRequest.setOpenApiJson((ObjectNode) objectMapper.readTree(inputStream));
                }
            } else {
                throw new FlowableIllegalArgumentException("Invalid file name provided. File must be ending ending with '.yml' or '.json'.");
            }
        } else if (url != null) {
            // The URL is only recorded here; whether it may be fetched is decided later in
            // generateOpenApi.
            modelGeneratorRequest.setOpenApiUrl(url);
        } else {
            throw new FlowableIllegalArgumentException("Either 'file' or 'url' pointing to an Open API spec required for the generator to work.");
        }

        OpenApiGeneratorSettings generatorSettingsObject;
        // isEmpty treats a missing part and an empty string alike, so both take the default
        // branch.
        if (!StringUtils.isEmpty(generatorSettings)) {
            generatorSettingsObject = objectMapper.readValue(generatorSettings.getBytes(StandardCharsets.UTF_8), OpenApiGeneratorSettings.class);
        } else {
            // Default settings get service generation switched on. Settings sent as JSON are taken
            // as given and do not get this switch.
            generatorSettingsObject = new OpenApiGeneratorSettings();
            (generatorSettingsObject).getService().setGenerate(true);
        }
        modelGeneratorRequest.setGeneratorSettings(generatorSettingsObject);

        return generateOpenApi(modelGeneratorRequest);
    }

    /**
     * Generates models from Salesforce with the settings JSON as the only input; there are no file
     * or URL parts. The response from the per-request generator is returned unchanged.
     */
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/generate/salesforce",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.MULTIPART_FORM_DATA_VALUE
    )
    public ModelGeneratorResponse generateSalesforce(@PathVariable PackageType packageType,
                                                     @PathVariable String workspaceKey,
                                                     @PathVariable String packageKey,
                                                     @RequestPart(value = "settings", required = false) String generatorSettings) throws Exception {


        Workspace workspace = getWorkspaceByKey(workspaceKey);
        getPackageInWorkspace(workspace, packageType, packageKey, false);


        // Salesforce has no default settings, so a missing or empty part is rejected, unlike the
        // Open API endpoint.
        if (StringUtils.isEmpty(generatorSettings)) {
            throw new FlowableIllegalArgumentException("A 'settings' JSON object is required for the Salesforce generator.");
        }
        // Malformed JSON surfaces as a Jackson exception through the method's throws clause.
        SalesforceGeneratorSettings salesforceGeneratorSettings = objectMapper.readValue(generatorSettings.getBytes(StandardCharsets.UTF_8), SalesforceGeneratorSettings.class);



        // A new generator is built on every call from the shared connection service and mapper, so
        // no generator instance outlives a request.
        SalesforceModelGenerator modelGenerator = new SalesforceModelGenerator(salesforceConnectionService, objectMapper);

        // This endpoint makes no license call of its own; the license service is handed to
        // generateModels instead.
        ModelGeneratorResponse response = modelGenerator.generateModels(salesforceGeneratorSettings, licenseCheckService);

        return response;
    }

    /**
     * Returns the description of the one Salesforce object selected by the settings in the JSON
     * body, after the same workspace and package lookup as the other endpoints.
     */
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/generate/salesforce/describe/sobject",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    public EntityInfoResponse describeSalesforceSObject(@PathVariable String workspaceKey,
                                                        @PathVariable PackageType packageType,
                                                        @PathVariable String packageKey,
                                                        @RequestBody SalesforceGeneratorSettings generatorSettings) {

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        getPackageInWorkspace(workspace, packageType, packageKey, false);

        return salesforceConnectionService.describeSObject(generatorSettings);
    }

    /**
     * Lists the Salesforce objects reachable with the connection settings in the JSON body. Unlike
     * describeSalesforceSObject, it runs the license check before the lookup.
     */
    @PostMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/generate/salesforce/describe",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    public EntityListResponse listSalesforceSObjects(@PathVariable String workspaceKey,
                                                     @PathVariable PackageType packageType,
                                                     @PathVariable String packageKey,
                                                     @RequestBody SalesforceGeneratorSettings generatorSettings) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        Workspace workspace = getWorkspaceByKey(workspaceKey);
        getPackageInWorkspace(workspace, packageType, packageKey, false);

        return salesforceConnectionService.listSObjects(generatorSettings);
    }


    /**
     * Checks the license, validates the request, then picks exactly one source in a fixed order:
     * URL, then JSON, then YAML. The multipart endpoint sets only one source, so the order matters
     * only for callers that fill in several. For example, a request with both a URL and YAML is
     * resolved from the URL, and it fails outright if URL resolving is disabled.
     */
    protected ModelGeneratorResponse generateOpenApi(OpenApiModelGeneratorRequest generatorInput) {

        licenseCheckService.executeLicenseCheck(DesignFlowableProduct.DESIGN);

        // The same settings object is passed to whichever generator method runs below.
        OpenApiGeneratorSettings generatorSettings = generatorInput.getGeneratorSettings();

        generatorInput.validate();

        OpenApiModelGenerator openApiModelGenerator = new OpenApiModelGenerator(objectMapper);

        ModelGeneratorResponse modelGeneratorResponse;
        // isEmpty also skips an empty URL string. Such a request falls through to the JSON and
        // YAML checks and, with neither set, to the 'No OpenApi source' error.
        if (!StringUtils.isEmpty(generatorInput.getOpenApiUrl())) {
            // The switch is checked only once a URL has been chosen, so file uploads work whatever
            // its value.
            if (!resolveOpenApiUrlsEnabled) {
                throw new FlowableIllegalArgumentException("Resolving OpenAPI urls is not allowed in this environment. Please upload a file instead.");
            }
            modelGeneratorResponse = openApiModelGenerator.generateForOpenApiUrl(generatorSettings, generatorInput.getOpenApiUrl());
        } else if (generatorInput.getOpenApiJson() != null) {
            // The parsed tree is serialized back to text, so JSON and YAML sources share
            // generateForOpenApiSource.
            modelGeneratorResponse = openApiModelGenerator.generateForOpenApiSource(generatorSettings, generatorInput.getOpenApiJson().toString());

        } else if (generatorInput.getOpenApiYml() != null) {
            modelGeneratorResponse = openApiModelGenerator.generateForOpenApiSource(generatorSettings, generatorInput.getOpenApiYml());

        } else {
            throw new FlowableIllegalArgumentException("No OpenApi source defined.");
        }

        return modelGeneratorResponse;
    }
}
