/*
 * Compares two states of one model in a package and returns the diff together with a description
 * of each side. Each side is chosen on its own as a stored history version, a model taken from a
 * package revision, or the current model when neither is given. compareModels validates the
 * selectors and resolves both sides through getModelWithContent. It then feeds the two JSON
 * contents into a ShapeModelCompareContextImpl, which ModelCompareResourceService fills with the
 * result, and converts both sides with toResponse.
 */
package com.jalvibex.design.rest.service.api.model.compare;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;
import com.jalvibex.design.rest.service.api.model.compare.impl.ModelCompareResourceService;
import com.jalvibex.design.rest.service.api.model.compare.impl.ShapeModelCompareContextImpl;
import com.jalvibex.design.rest.service.api.model.history.PackageRevisionModelExtractor;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.io.UncheckedIOException;

import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ModelCompareResource extends BaseModelResource {

    protected final ModelHistoryService modelHistoryService;
    protected final LicenseCheckService licenseCheckService;
    protected final ModelCompareResourceService modelComparisonService;
    protected final ObjectMapper objectMapper;
    protected final PackageRevisionModelExtractor packageRevisionModelExtractor;

    public ModelCompareResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService,
            ModelService modelService, ModelHistoryService modelHistoryService, LicenseCheckService licenseCheckService,
            ModelCompareResourceService modelComparisonService, ObjectMapper objectMapper,
            DesignEngineConfiguration designEngineConfiguration) {

        super(workspaceResourceService, workspacePermissionService, modelService);
        this.modelHistoryService = modelHistoryService;
        this.licenseCheckService = licenseCheckService;
        this.modelComparisonService = modelComparisonService;
        this.objectMapper = objectMapper;
        // The revision extractor is built once per resource from the engine configuration's scoped
        // model importers, and it uses the same history service and ObjectMapper as this resource.
        this.packageRevisionModelExtractor = new PackageRevisionModelExtractor(
                designEngineConfiguration.getScopedModelImporters(),
                modelHistoryService,
                objectMapper
        );
    }

    @ApiOperation(
        nickname = "compareModels",
        value = "(Internal API) Compares two model source and produces a comparison result. NOTE: This API is not public and subject to changes at any time.",
        produces = MediaType.APPLICATION_JSON_VALUE,
        tags = { "Models" }
    )
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to the package or the model in the package.")
    })
    @GetMapping(value = {
        "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/models/{modelType}/{modelKey}/compare",
    })
    public ModelCompareResponse compareModels(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
            @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
            @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey,
            @ApiParam(name = "modelType", value = "The type of the model") @PathVariable ModelType modelType,
            @ApiParam(name = "modelKey", value = "The key of the model") @PathVariable String modelKey,
            @ApiParam(name = "sourceVersion", value = "The source model version of the model to compare") @RequestParam(required = false) Integer sourceVersion,
            @ApiParam(name = "targetVersion", value = "The target model version of the model to compare") @RequestParam(required = false) Integer targetVersion,
            @ApiParam(name = "sourcePackageRevisionKey", value = "The source app revision of the model to compare") @RequestParam(required = false) String sourcePackageRevisionKey,
            @ApiParam(name = "targetPackageRevisionKey", value = "The target app revision of the model to compare") @RequestParam(required = false) String targetPackageRevisionKey,
            @ApiParam(name = "includeDiffValues", value = "Whether to include the from/to values to the diff response.") @RequestParam(defaultValue = "false") boolean includeDiffValues
    ) {

        // At least one of the four selectors is needed; without any, both sides would resolve to
        // the current model.
        if (sourceVersion == null && targetVersion == null && sourcePackageRevisionKey == null && targetPackageRevisionKey == null) {
            throw new FlowableIllegalArgumentException("A source or target model version or package revision is required to compare.");
        }

        // Each side accepts at most one selector, so sourceVersion=2 together with
        // sourcePackageRevisionKey="r1" is rejected here.
        if (sourceVersion != null && sourcePackageRevisionKey != null) {
            throw new FlowableIllegalArgumentException("Either sourceVersion or sourcePackageRevisionKey is allowed. Not both.");
        }
        if (targetVersion != null && targetPackageRevisionKey != null) {
            throw new FlowableIllegalArgumentException("Either targetVersion or targetPackageRevisionKey is allowed. Not both.");
        }

        boolean includeCurrentContent = false;
        // Current content is loaded only when some side has no selector and so falls back to the
        // current model in getModelWithContent. For example, sourceVersion=3 alone leaves the
        // target unselected, which makes this true.
        if ((sourceVersion == null && sourcePackageRevisionKey == null) || (targetVersion == null && targetPackageRevisionKey == null)) {
            includeCurrentContent = true;
        }

        final Workspace workspace = getWorkspaceByKey(workspaceKey);
        // The left of the pair is the model and the right is its package; both are used below.
        final Pair<Model, Model> modelAndPackage = getModelAndPackageInWorkspace(workspaceKey, packageType, packageKey, modelType, modelKey, includeCurrentContent, false);
        final Model model = modelAndPackage.getLeft();
        final Model packageModel = modelAndPackage.getRight();

        // True only when the source comes from a package revision and the target does not. The
        // target is then either a ModelHistory or the current Model, both BaseModels, so the cast
        // further down holds.
        final boolean normalizePackageJsonForComparison = sourcePackageRevisionKey != null && targetPackageRevisionKey == null;
        final Pair<Object, JsonNode> sourceModelWithContent = getModelWithContent(workspace, model, sourceVersion, packageModel, sourcePackageRevisionKey, modelType);
        final Pair<Object, JsonNode> targetModelWithContent = getModelWithContent(workspace, model, targetVersion, packageModel, targetPackageRevisionKey, modelType);

        ShapeModelCompareContextImpl shapeModelCompareContext = new ShapeModelCompareContextImpl(
                workspace,
                modelType,
                sourceModelWithContent.getRight(),
                targetModelWithContent.getRight()
        );

        // From/to values are added to the diff only when the caller asks for them; by default the
        // flag is false.
        if (includeDiffValues) {
            shapeModelCompareContext.includeValuesInDiff();
        }
        // Both calls configure the context for a revision-to-model comparison and must happen
        // before compareShapeModel reads the context.
        if (normalizePackageJsonForComparison) {
            shapeModelCompareContext.markSourceModelAsPackageRevision();
            shapeModelCompareContext.setTargetBaseModel((BaseModel) targetModelWithContent.getLeft());
        }

        // Fills the context's compare result, so it must run after the context is fully configured
        // and before getCompareResult is read.
        modelComparisonService.compareShapeModel(modelType, shapeModelCompareContext);

        ModelCompareResponse modelCompareResponse = new ModelCompareResponse();
        modelCompareResponse.setDiff(shapeModelCompareContext.getCompareResult());
        // The left objects of the pairs are converted; their runtime type decides which fields
        // toResponse fills.
        modelCompareResponse.setSourceModel(toResponse(sourceModelWithContent.getLeft()));
        modelCompareResponse.setTargetModel(toResponse(targetModelWithContent.getLeft()));

        return modelCompareResponse;
    }

    /**
     * Resolves one side to a pair of model object and JSON content. For example, version=4 gives
     * the ModelHistory of version 4 with its editor JSON, and a revision key gives the ImportModel
     * from the extractor with its own content. Neither gives the current model, whose content was
     * loaded only because compareModels asked for it. compareModels has already ruled out a
     * version and a revision key together.
     */
    protected Pair<Object, JsonNode> getModelWithContent(Workspace workspace, Model model, Integer version, Model packageModel, String packageRevisionKey, ModelType modelType) {
        if (version != null) {
            final ModelHistory modelHistory = findModelHistory(model, version);
            return Pair.of(modelHistory, extractModelEditorJsonNode(modelHistory));

        } else if (packageRevisionKey != null) {
            final ScopedModelImporter.ImportModel importModel = packageRevisionModelExtractor.extractModelSource(
                    workspace, packageModel.getId(), packageRevisionKey, model.getKey(), modelType
            );

            return Pair.of(importModel, importModel.getContent());
        }

        return Pair.of(model, extractModelEditorJsonNode(model));
    }

    /**
     * Maps a side object to the response. An ExtractedImportModel fills the revision fields, while
     * a Model or ModelHistory fills version and update data. Any other object ends in a
     * FlowableException.
     */
    protected ModelCompareModelResponse toResponse(Object givenModel) {

        if (givenModel instanceof PackageRevisionModelExtractor.ExtractedImportModel) {
            PackageRevisionModelExtractor.ExtractedImportModel importModel = (PackageRevisionModelExtractor.ExtractedImportModel) givenModel;

            ModelCompareModelResponse response = new ModelCompareModelResponse();
            response.setName(importModel.getName());
            response.setKey(importModel.getKey());
            response.setModelType(importModel.getModelType());
            response.setPackageRevisionKey(importModel.getPackageRevisionKey());
            response.setContent(importModel.getContent());

            // A null creation date stays null instead of failing on toInstant.
            response.setLastUpdated(importModel.getCreated() != null ? importModel.getCreated().toInstant() : null);
            response.setLastUpdatedBy(importModel.getCreatedBy());
            return response;
        }

        if (givenModel instanceof BaseModel) {
            BaseModel model = (BaseModel) givenModel;

            ModelCompareModelResponse response = new ModelCompareModelResponse();
            response.setName(model.getName());
            response.setKey(model.getKey());
            response.setModelType(model.getModelType());
            response.setVersion(model.getVersion());
            response.setLastUpdatedBy(model.getLastUpdatedBy());
            response.setLastUpdated(model.getLastUpdated() != null ? model.getLastUpdated().toInstant() : null);

            // A current model exposes its parsed JSON directly, while a history entry holds raw
            // editor text that is parsed below.
            if (model instanceof Model) {
                response.setContent(((Model) model).getModelJsonNode());
                return response;

            } else if (model instanceof ModelHistory) {
                ModelHistory modelHistory = (ModelHistory) model;
                try {
                    // Liquibase content is kept as raw text in a TextNode instead of being parsed
                    // as JSON.
                    if (model.getModelType() == ModelType.liquibase) {
                        response.setContent(new TextNode(modelHistory.getModelEditorJson()));
                    } else {
                        response.setContent(objectMapper.readTree(modelHistory.getModelEditorJson()));
                    }
                } catch (JsonProcessingException e) {
                    // Here a parse failure surfaces as UncheckedIOException, whereas
                    // extractModelEditorJsonNode reports the same failure as FlowableException.
                    throw new UncheckedIOException("Failed to read editor json", e);
                }
                return response;
            }
        }

        throw new FlowableException("Illegal model instance provided: " + givenModel);
    }

    /**
     * A Model gives its JSON node, a liquibase entry gives its raw editor text as a TextNode, and
     * any other entry has its editor JSON parsed. A parse failure becomes a FlowableException.
     */
    protected JsonNode extractModelEditorJsonNode(BaseModel baseModel) {
        JsonNode modelContentJson = null;
        if (baseModel instanceof Model) {
            Model modelWithContent = (Model) baseModel;
            modelContentJson = modelWithContent.getModelJsonNode();

        } else if (baseModel.getModelType() == ModelType.liquibase) {
            modelContentJson = new TextNode(baseModel.getModelEditorJson());

        } else {
            try {
                String modelEditorJson = baseModel.getModelEditorJson();
                if (modelEditorJson != null) {
                    modelContentJson = objectMapper.readTree(modelEditorJson);
                }
            } catch (JsonProcessingException e) {
                throw new FlowableException("Error reading json from model history", e);
            }
        }

        // Reached for a Model without a JSON node, or for a non-liquibase entry whose editor JSON
        // is null. The message names the key and version.
        if (modelContentJson == null) {
            throw new FlowableObjectNotFoundException("No model content available for model with key '"
                    + baseModel.getKey() + "' and version " + baseModel.getVersion());
        }
        return modelContentJson;
    }

    /**
     * Looks up the history entry matching the model id and version and loads its content.
     * getModelWithContent calls this only when the version is non-null, so unboxing to int cannot
     * fail there. No match gives a not-found error such as "Version 7 not found for ... model with
     * key ...".
     */
    protected ModelHistory findModelHistory(Model model, int version) {
        ModelHistory modelHistory = modelHistoryService.createModelHistoryQuery()
                .modelId(model.getId())
                .version(version)
                .includeContent()
                .singleResult();

        if (modelHistory == null) {
            throw new FlowableObjectNotFoundException("Version " + version + " not found for " + model.getModelType() + " model with key " + model.getKey());
        }
        return modelHistory;
    }

}
