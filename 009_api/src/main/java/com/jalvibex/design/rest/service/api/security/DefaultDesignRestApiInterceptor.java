/*
 * Checks, before each design REST operation runs, whether the current user may perform it, and
 * throws FlowableForbiddenException when they may not. Each hook picks one of four protected
 * helpers to match what it was given: a workspace alone, a workspace and model, a workspace with a
 * package and a model, or owner rights on a package. Each helper fetches the caller's security
 * scope from DesignSecurityUtils on every call and asks the workspace or model permission service.
 * The export hooks and the revision download hook check nothing. Apart from the two services set
 * in the constructor, the class holds no state.
 */
package com.jalvibex.design.rest.service.api.security;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.rest.service.api.DesignRestApiInterceptor;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.model.AppPublishRequest;
import com.jalvibex.design.rest.service.api.model.DeleteModelInWorkspaceRequest;
import com.jalvibex.design.rest.service.api.model.ModelContentUpdateRequest;
import com.jalvibex.design.rest.service.api.model.ModelCreateRequest;
import com.jalvibex.design.rest.service.api.model.ModelDeleteRequest;
import com.jalvibex.design.rest.service.api.model.ModelPermissionService;
import com.jalvibex.design.rest.service.api.model.ModelUpdateKeyRequest;
import com.jalvibex.design.rest.service.api.model.ModelUpdateRequest;
import com.jalvibex.design.rest.service.api.model.PackageDeleteRequest;
import com.jalvibex.design.rest.service.api.model.PackageModelUpdateModelsRequest;
import com.jalvibex.design.rest.service.api.model.PackageModelUpdateRequest;
import com.jalvibex.design.rest.service.api.model.PackageMoveWorkspaceRequest;
import com.jalvibex.design.rest.service.api.model._import.ImportModelRequest;
import com.jalvibex.design.rest.service.api.model.clone.ModelDuplicateRequest;
import com.jalvibex.design.rest.service.api.model.export.ExportPackageRequest;
import com.jalvibex.design.rest.service.api.model.history.ModelHistoryActionRequest;
import com.jalvibex.design.rest.service.api.model.history.PackageRevisionCreateRequest;
import com.jalvibex.design.rest.service.api.model.translation.Translation;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableForbiddenException;
import org.springframework.web.multipart.MultipartFile;

/**
 * Default implementation of {@link DesignRestApiInterceptor} which uses {@link ModelPermissionService} and {@link WorkspacePermissionService} to check rights
 */
public class DefaultDesignRestApiInterceptor implements DesignRestApiInterceptor {

    /**
     * Used by the model-scoped modeler checks and by the owner check, that is, every helper except
     * the workspace-only one.
     */
    protected final ModelPermissionService modelPermissionService;
    /**
     * Used only by the workspace-only helper, which serves hooks that receive no model to check
     * against, such as creating or importing straight into a workspace, copying a revision into a
     * workspace, and the target side of a package move.
     */
    protected final WorkspacePermissionService workspacePermissionService;

    /**
     * Neither service is null-checked here. A null service fails only when a hook that needs it
     * runs, and then as a NullPointerException instead of a forbidden error.
     */
    public DefaultDesignRestApiInterceptor(ModelPermissionService modelPermissionService, WorkspacePermissionService workspacePermissionService) {
        this.modelPermissionService = modelPermissionService;
        this.workspacePermissionService = workspacePermissionService;
    }

    @Override
    public void updatePackage(Workspace workspace, Model packageModel, PackageModelUpdateRequest updateRequest) {
        // The package's model type is joined into the message through its string form, so the
        // error text changes with the kind of package being updated.
        validateModelerRights(workspace, packageModel, "update " + packageModel.getModelType());
    }

    @Override
    public void updatePackageKey(Workspace workspace, Model packageModel, ModelUpdateKeyRequest updateRequest) {
        validateModelerRights(workspace, packageModel, "update " + packageModel.getModelType() + " key");
    }

    @Override
    public void updatePackageModels(Workspace workspace, Model packageModel, PackageModelUpdateModelsRequest modelIds) {
        validateModelerRights(workspace, packageModel, "update " + packageModel.getModelType() + " models");
    }

    @Override
    public void refreshPackageRelations(Workspace workspace, Model packageModel) {
        // Unlike the other package hooks, which accept modeler rights, this one asks the model
        // permission service for owner rights.
        validateOwnerRights(workspace, packageModel, "refresh " + packageModel.getModelType() + " relations");
    }

    @Override
    public void updateModelContent(Workspace workspace, Model packageModel, Model model, ModelContentUpdateRequest updateRequest) {
        // The three-argument helper passes both the package and the model to the permission
        // service, so the decision can depend on the model in the context of its package.
        validateModelerRights(workspace, packageModel, model, "update model content");
    }

    @Override
    public void updateModelContent(Workspace workspace, Model model, ModelContentUpdateRequest updateRequest) {
        // Without a package, the check falls back to the two-argument form on the model alone.
        validateModelerRights(workspace, model, "update model content");
    }

    @Override
    public void updateModel(Workspace workspace, Model packageModel, Model model, ModelUpdateRequest updateRequest) {
        validateModelerRights(workspace, packageModel, model, "update model");
    }

    @Override
    public void updateModelKey(Workspace workspace, Model packageModel, Model model, ModelUpdateKeyRequest updateKeyRequest) {
        validateModelerRights(workspace, packageModel, model, "update model key");
    }

    @Override
    public void updateModel(Workspace workspace, Model model, ModelUpdateRequest updateRequest) {
        validateModelerRights(workspace, model, "update model");
    }

    @Override
    public void updateModelKey(Workspace workspace, Model model, ModelUpdateKeyRequest updateKeyRequest) {
        validateModelerRights(workspace, model, "update model key");
    }

    @Override
    public void publishApp(Workspace workspace, Model packageModel, AppPublishRequest publishRequest) {
        // The message is the fixed text "publish app", whatever the package's model type.
        validateModelerRights(workspace, packageModel, "publish app");
    }

    @Override
    public void exportPackage(Workspace workspace, Model packageModel, ExportPackageRequest exportPackageRequest) {
        // no additional permission check for exporting a package
    }

    @Override
    public void duplicateModel(Workspace workspace, Model packageModel, Model model, ModelDuplicateRequest modelDuplicateRequest) {
        // Unlike update or delete within a package, only the package is checked here; the model
        // being duplicated is not passed to the permission service.
        validateModelerRights(workspace, packageModel, "duplicate model");
    }

    @Override
    public void duplicateModel(Workspace workspace, Model model, ModelDuplicateRequest modelDuplicateRequest) {
        validateModelerRights(workspace, model, "duplicate model");
    }

    @Override
    public void deletePackage(Workspace workspace, Model packageModel, PackageDeleteRequest packageDeleteRequest) {
        validateModelerRights(workspace, packageModel, "delete " + packageModel.getModelType());
    }

    @Override
    public void deleteModel(Workspace workspace, Model packageModel, Model model, ModelDeleteRequest modelDeleteRequest) {
        validateModelerRights(workspace, packageModel, model, "delete model");
    }

    @Override
    public void deleteModel(Workspace workspace, Model model, DeleteModelInWorkspaceRequest deleteModelInWorkspaceRequest) {
        validateModelerRights(workspace, model, "delete model");
    }

    @Override
    public void createModel(Workspace workspace, Model packageModel, ModelCreateRequest modelCreateRequest) {
        // Only the package is checked, because no model exists yet to pass along.
        validateModelerRights(workspace, packageModel, "create model");
    }

    @Override
    public void createModel(Workspace workspace, ModelCreateRequest modelCreateRequest) {
        // Without a package or a model there is nothing model-scoped to check, so the decision
        // rests on workspace modeler permissions alone.
        validateModelerRights(workspace, "create model");
    }

    @Override
    public void migrateModel(Workspace workspace, Model packageModel, Model model) {
        validateModelerRights(workspace, packageModel, model, "migrate model");
    }

    @Override
    public void migrateModel(Workspace workspace, Model model) {
        validateModelerRights(workspace, model, "migrate model");
    }

    @Override
    public void exportModel(Workspace workspace, Model packageModel, Model model) {
        // no additional permission check for exporting a model
    }

    @Override
    public void exportModel(Workspace workspace, Model model) {
        // no additional permission check for exporting a model
    }

    @Override
    public void exportModel(Workspace workspace, Model packageModel, Model model, int version) {
        // no additional permission check for exporting a model
    }

    @Override
    public void importPackageModel(Workspace workspace, PackageType packageType, ImportModelRequest importModelRequest) {
        // The package type itself is joined into the message by its string form; no package model
        // exists at this point, so the check is workspace-level.
        validateModelerRights(workspace, "import " + packageType);
    }

    @Override
    public void importModel(Workspace workspace, ModelType modelType, ImportModelRequest importModelRequest) {
        // The model type is not used here; every model type gets the same workspace-level check
        // and message.
        validateModelerRights(workspace, "import model");
    }

    @Override
    public void importModel(Workspace workspace, Model packageModel, ModelType modelType, ImportModelRequest importModelRequest) {
        validateModelerRights(workspace, packageModel, "import model");
    }

    @Override
    public void importModels(Workspace workspace, Model model, List<MultipartFile> modelFiles, String format) {
        // The uploaded files and format are not inspected; only modeler rights on the given model
        // decide the outcome.
        validateModelerRights(workspace, model, "import models");
    }

    @Override
    public void importAndUpdateModel(Workspace workspace, Model packageModel, ModelType modelType, ImportModelRequest importModelRequest) {
        // Only the package is checked; the model type and request play no part in the decision.
        validateModelerRights(workspace, packageModel, "import and update model");
    }

    @Override
    public void createPackageRevision(Workspace workspace, Model packageModel, PackageRevisionCreateRequest createRevisionRequest) {
        // For revision hooks the package's model type goes into the message, for example "create
        // <type> revision".
        validateModelerRights(workspace, packageModel, "create " + packageModel.getModelType() + " revision");
    }

    @Override
    public void deletePackageRevision(Workspace workspace, Model packageModel, PackageRevision packageRevision) {
        validateModelerRights(workspace, packageModel, "delete " + packageModel.getModelType() + " revision");
    }

    @Override
    public void publishPackageRevision(Workspace workspace, Model packageModel, PackageRevision packageRevision, AppPublishRequest publishRequest) {
        // The revision is not consulted. Rights on the package alone decide, and the message is
        // fixed to "publish app revision".
        validateModelerRights(workspace, packageModel, "publish app revision");
    }

    @Override
    public void revertPackageToRevision(Workspace workspace, Model packageModel, PackageRevision packageRevision) {
        validateModelerRights(workspace, packageModel, "revert " + packageModel.getModelType() + " to revision");
    }

    @Override
    public void copyRevisionIntoPackage(Workspace workspace, Model packageModel, PackageRevision packageRevision) {
        validateModelerRights(workspace, packageModel, "copy revision into " + packageModel.getModelType());
    }

    @Override
    public byte[] downloadPackageRevision(Workspace workspace, Model packageModel, PackageRevision packageRevision, byte[] bytes) {
        // This is the only hook that returns a value. It hands back the same array reference it
        // received, not a copy.
        return bytes; // returned unchanged, no additional permission check
    }

    @Override
    public void copyRevisionIntoWorkspace(Workspace workspace, PackageRevision packageRevision) {
        // The hook receives no package model, so only workspace modeler rights are checked.
        validateModelerRights(workspace, "copy revision into workspace");
    }

    @Override
    public void revertModelToVersion(Workspace workspace, Model packageModel, Model model, ModelHistory modelHistory,
        ModelHistoryActionRequest modelHistoryActionRequest) {
        // The chosen history entry and the action request don't affect the check; only package and
        // model rights do.
        validateModelerRights(workspace, packageModel, model, "revert model to version");
    }

    @Override
    public void deleteHistoryModelsForModel(Workspace workspace, Model packageModel, Model model) {
        validateModelerRights(workspace, packageModel, model, "delete history models for model");
    }

    @Override
    public void deleteHistoryModelsForModel(Workspace workspace, Model model) {
        // Same rule as the package variant, but scoped to the model alone.
        validateModelerRights(workspace, model, "delete history models for model");
    }

    @Override
    public void lockModel(Workspace workspace, Model model) {
        validateModelerRights(workspace, model, "lock model");
    }

    @Override
    public void lockModel(Workspace workspace, Model packageModel, Model model) {
        validateModelerRights(workspace, packageModel, model, "lock model");
    }

    @Override
    public void unlockModel(Workspace workspace, Model model, boolean force) {
        // The force flag is ignored, so a forced unlock needs exactly the same modeler rights as a
        // normal one.
        validateModelerRights(workspace, model, "unlock model");
    }

    @Override
    public void uploadDocumentTemplateResource(Workspace workspace, Model model) {
        // Resource hooks come in pairs. The variant without a package uses the two-argument check,
        // and the one with a package uses the three-argument check.
        validateModelerRights(workspace, model, "upload document template resource");
    }

    @Override
    public void uploadDocumentTemplateResource(Workspace workspace, Model packageModel, Model model) {
        validateModelerRights(workspace, packageModel, model, "upload document template resource");
    }

    @Override
    public void updateDocumentTemplateResource(Workspace workspace, Model packageModel, Model model) {
        validateModelerRights(workspace, packageModel, model, "update document template resource");
    }

    @Override
    public void updateDocumentTemplateResource(Workspace workspace, Model model) {
        validateModelerRights(workspace, model, "update document template resource");
    }

    @Override
    public void deleteTemplateResource(Workspace workspace, Model packageModel, Model model) {
        validateModelerRights(workspace, packageModel, model, "delete template resource");
    }

    @Override
    public void deleteTemplateResource(Workspace workspace, Model model) {
        validateModelerRights(workspace, model, "delete template resource");
    }

    @Override
    public void uploadKnowledgeResource(Workspace workspace, Model model) {
        validateModelerRights(workspace, model, "upload knowledge resource");
    }

    @Override
    public void uploadKnowledgeResource(Workspace workspace, Model packageModel, Model model) {
        validateModelerRights(workspace, packageModel, model, "upload knowledge resource");
    }

    @Override
    public void updateKnowledgeResource(Workspace workspace, Model packageModel, Model model) {
        validateModelerRights(workspace, packageModel, model, "update knowledge resource");
    }

    @Override
    public void updateKnowledgeResource(Workspace workspace, Model model) {
        validateModelerRights(workspace, model, "update knowledge resource");
    }

    @Override
    public void deleteKnowledgeResource(Workspace workspace, Model packageModel, Model model) {
        validateModelerRights(workspace, packageModel, model, "delete knowledge resource");
    }

    @Override
    public void deleteKnowledgeResource(Workspace workspace, Model model) {
        validateModelerRights(workspace, model, "delete knowledge resource");
    }

    @Override
    public void importPackageTranslations(Workspace workspace, Model packageModel, Map<String, Translation> translations) {
        // The translations map is not examined; only rights on the package are checked.
        validateModelerRights(workspace, packageModel, "import " + packageModel.getModelType() + " translations");
    }

    @Override
    public void uploadPackageDocumentResource(Workspace workspace, Model packageModel) {
        // The resource itself is not passed to the check here, nor in the update and delete
        // variants below.
        validateModelerRights(workspace, packageModel, "upload " + packageModel.getModelType() + " document resource");
    }

    @Override
    public void updatePackageDocumentResource(Workspace workspace, Model packageModel) {
        validateModelerRights(workspace, packageModel, "update " + packageModel.getModelType() + " document resource");
    }

    @Override
    public void deletePackageDocumentResource(Workspace workspace, Model packageModel, ModelResource resource) {
        validateModelerRights(workspace, packageModel, "delete " + packageModel.getModelType() + " document resource");
    }

    @Override
    public void movePackage(Workspace sourceWorkspace, Model packageModel, PackageMoveWorkspaceRequest request, Workspace targetWorkSpace) {
        // The source check runs first, so a user without rights on the source is rejected before
        // the target is looked at. The message includes the package key to name the package being
        // moved.
        validateModelerRights(sourceWorkspace, packageModel, "move " + packageModel.getModelType() + " " + packageModel.getKey());
        // The target is checked with workspace-level rights only, since the package is not passed
        // for that workspace. For example, a user who is a modeler on the source but not the
        // target gets "No permission to move <type> to workspace <target key>".
        validateModelerRights(targetWorkSpace, "move " + packageModel.getModelType() + " to workspace " + targetWorkSpace.getKey());
    }

    @Override
    public void handleChatMessageForModelInPackage(Workspace workspace, Model packageModel, Model model) {
        // Although a package is supplied, only the model is checked, with the two-argument form.
        // This differs from the other package-and-model hooks, which use the three-argument check.
        validateModelerRights(workspace, model, "update " + model.getModelType());
    }

    @Override
    public void handleCodingChatMessageForModelInPackage(Workspace workspace, Model packageModel, Model model) {
        // Follows the same rule as the non-coding chat hook: the package is ignored and the
        // message names the model's type.
        validateModelerRights(workspace, model, "update " + model.getModelType());
    }

    @Override
    public void handleChatMessageForPackageModel(Workspace workspace, Model packageModel) {
        // A chat message for a package is treated as an update of that package and gets the
        // matching message.
        validateModelerRights(workspace, packageModel, "update " + packageModel.getModelType());
    }

    /**
     * Shared by every workspace-only hook. Each helper prefixes the hook's text with "No
     * permission to ", so callers pass a phrase that completes that sentence.
     */
    protected void validateModelerRights(Workspace workspace, String errorMessage) {
        if (!workspacePermissionService.hasModelerPermissions(workspace, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to " + errorMessage);
        }
    }

    /**
     * The model permission service decides from the workspace, the model and the current scope
     * together; a false result becomes the forbidden exception.
     */
    protected void validateModelerRights(Workspace workspace, Model model, String errorMessage) {
        if (!modelPermissionService.hasModelerPermissions(workspace, model, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to " + errorMessage);
        }
    }

    /**
     * The package and model are both forwarded, so any package-level grant the service considers
     * can apply to the contained model.
     */
    protected void validateModelerRights(Workspace workspace, Model packageModel, Model model, String errorMessage) {
        if (!modelPermissionService.hasModelerPermissions(workspace, packageModel, model, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to " + errorMessage);
        }
    }

    /**
     * Used only by refreshPackageRelations. It applies the service's owner check instead of the
     * modeler check but throws the same exception and message prefix.
     */
    protected void validateOwnerRights(Workspace workspace, Model model, String errorMessage) {
        if (!modelPermissionService.hasOwnerPermissions(workspace, model, DesignSecurityUtils.getCurrentUserSecurityScope())) {
            throw new FlowableForbiddenException("No permission to " + errorMessage);
        }
    }

}
