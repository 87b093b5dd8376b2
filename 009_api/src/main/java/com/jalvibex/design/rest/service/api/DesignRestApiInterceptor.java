/*
 * Declares callbacks for design operations on workspaces, packages, models, package revisions,
 * document and knowledge resources, translations and chat messages. Every method takes a Workspace
 * first, then usually the package model, the model and the request or revision of the operation,
 * so an implementation sees both the target and the submitted data. Many operations come as
 * overload pairs, one with a package model and one for a model addressed without it. Only
 * downloadPackageRevision returns a value; all other methods are void.
 */
package com.jalvibex.design.rest.service.api;

import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.ModelHistory;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.rest.service.api.model.AppPublishRequest;
import com.jalvibex.design.rest.service.api.model.DeleteModelInWorkspaceRequest;
import com.jalvibex.design.rest.service.api.model.ModelContentUpdateRequest;
import com.jalvibex.design.rest.service.api.model.ModelCreateRequest;
import com.jalvibex.design.rest.service.api.model.ModelDeleteRequest;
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

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.MultipartFile;

/**
 * None of the methods has a default body, so an implementation that cares about only some
 * operations must still supply empty bodies for the rest.
 */
public interface DesignRestApiInterceptor {
        
    void updatePackage(Workspace workspace, Model packageModel, PackageModelUpdateRequest content);
    
    void updatePackageKey(Workspace workspace, Model packageModel, ModelUpdateKeyRequest updateKeyRequest);
    
    void updatePackageModels(Workspace workspace, Model packageModel, PackageModelUpdateModelsRequest packageModelModificationRequest);
    
    void refreshPackageRelations(Workspace workspace, Model packageModel); 
    
    /**
     * Paired with the next overload: this one also receives the enclosing package model, while the
     * other receives only the model and the content request.
     */
    void updateModelContent(Workspace workspace, Model packageModel, Model model, ModelContentUpdateRequest content);
    
    void updateModelContent(Workspace workspace, Model model, ModelContentUpdateRequest content);
    
    void updateModel(Workspace workspace, Model packageModel, Model model, ModelUpdateRequest updateRequest);
    
    void updateModelKey(Workspace workspace, Model packageModel, Model model, ModelUpdateKeyRequest updateKeyRequest);
    
    void updateModel(Workspace workspace, Model model, ModelUpdateRequest updateRequest);
    
    void updateModelKey(Workspace workspace, Model model, ModelUpdateKeyRequest updateKeyRequest);
    
    void publishApp(Workspace workspace, Model packageModel, AppPublishRequest appPublishRequest);
    
    void exportPackage(Workspace workspace, Model packageModel, ExportPackageRequest content);
    
    void duplicateModel(Workspace workspace, Model packageModel, Model model, ModelDuplicateRequest request);
    
    void duplicateModel(Workspace workspace, Model model, ModelDuplicateRequest request);
    
    void deletePackage(Workspace workspace, Model packageModel, PackageDeleteRequest deleteRequest);
    
    /**
     * The two deleteModel overloads differ in what identifies the target: this one gets no model,
     * only a DeleteModelInWorkspaceRequest, while the next gets the model itself with a
     * ModelDeleteRequest.
     */
    void deleteModel(Workspace workspace, Model packageModel, DeleteModelInWorkspaceRequest modelDeleteRequest);
    
    void deleteModel(Workspace workspace, Model packageModel, Model model, ModelDeleteRequest modelDeleteRequest);
    
    /**
     * Receives no Model at all, only the creation request; the next overload adds the package
     * model.
     */
    void createModel(Workspace workspace, ModelCreateRequest modelCreateRequest);
    
    void createModel(Workspace workspace, Model packageModel, ModelCreateRequest modelCreateRequest);
    
    void migrateModel(Workspace workspace, Model packageModel);
    
    void migrateModel(Workspace workspace, Model packageModel, Model model);
    
    /**
     * Three arities narrow the scope step by step: package only, then package and model, then
     * package, model and an int version.
     */
    void exportModel(Workspace workspace, Model packageModel);
    
    void exportModel(Workspace workspace, Model packageModel, Model model);
    
    void exportModel(Workspace workspace, Model packageModel, Model model, int version);
    
    void importPackageModel(Workspace workspace, PackageType packageType, ImportModelRequest importPackageRequest);
    
    void importModel(Workspace workspace, ModelType modelType, ImportModelRequest importModelRequest);
    
    void importModel(Workspace workspace, Model packageModel, ModelType modelType, ImportModelRequest importModelRequest);
    
    /**
     * Unlike the other import hooks, this one gets the uploaded files themselves, and
     * clearExistingResources arrives as a String rather than a boolean, so how its value is read
     * is up to the implementation.
     */
    void importModels(Workspace workspace, Model packageModel, List<MultipartFile> activityResourceFiles, String clearExistingResources);
    
    void importAndUpdateModel(Workspace workspace, Model model, ModelType modelType, ImportModelRequest importModelRequest);
    
    void createPackageRevision(Workspace workspace, Model packageModel, PackageRevisionCreateRequest createRequest);
    
    void deletePackageRevision(Workspace workspace, Model packageModel, PackageRevision packageRevision);
    
    void publishPackageRevision(Workspace workspace, Model packageModel, PackageRevision packageRevision, AppPublishRequest appPublishRequest);
    
    void revertPackageToRevision(Workspace workspace, Model packageModel, PackageRevision packageRevision);
    
    void copyRevisionIntoPackage(Workspace workspace, Model packageModel, PackageRevision packageRevision);
    
    /**
     * The only hook with a return value: it receives fileBytes and returns a byte array, so an
     * implementation can hand back the same array or a different one.
     */
    byte[] downloadPackageRevision(Workspace workspace, Model packageModel, PackageRevision packageRevision, byte[] fileBytes);
    
    /**
     * Receives no package model, only the workspace and the revision.
     */
    void copyRevisionIntoWorkspace(Workspace workspace, PackageRevision packageRevision);
    
    void revertModelToVersion(Workspace workspace, Model packageModel, Model model, ModelHistory modelHistory, ModelHistoryActionRequest updateRequest);
    
    void deleteHistoryModelsForModel(Workspace workspace, Model packageModel, Model model);
    
    void deleteHistoryModelsForModel(Workspace workspace, Model model);
    
    void lockModel(Workspace workspace, Model packageModel, Model model);
    
    void lockModel(Workspace workspace, Model model);
    
    /**
     * Unlike lockModel, there is no overload with a model parameter, and the force flag is passed
     * through as given.
     */
    void unlockModel(Workspace workspace, Model packageModel, boolean force);
    
    void uploadDocumentTemplateResource(Workspace workspace, Model packageModel, Model model);
    
    void uploadDocumentTemplateResource(Workspace workspace, Model model);
    
    void updateDocumentTemplateResource(Workspace workspace, Model packageModel, Model model);
    
    void updateDocumentTemplateResource(Workspace workspace, Model model);
    
    void deleteTemplateResource(Workspace workspace, Model packageModel, Model model);
    
    /**
     * This overload and the single-model knowledge resource hooks name their parameter caseModel,
     * while the template upload and update hooks name it model.
     */
    void deleteTemplateResource(Workspace workspace, Model caseModel);
    
    void uploadKnowledgeResource(Workspace workspace, Model packageModel, Model model);
    
    void uploadKnowledgeResource(Workspace workspace, Model caseModel);
    
    void updateKnowledgeResource(Workspace workspace, Model packageModel, Model model);
    
    void updateKnowledgeResource(Workspace workspace, Model caseModel);
    
    void deleteKnowledgeResource(Workspace workspace, Model packageModel, Model model);
    
    void deleteKnowledgeResource(Workspace workspace, Model caseModel);
    
    /**
     * Translations arrive together in one map from String keys to Translation values.
     */
    void importPackageTranslations(Workspace workspace, Model packageModel, Map<String, Translation> translations);
    
    void uploadPackageDocumentResource(Workspace workspace, Model packageModel);
    
    void updatePackageDocumentResource(Workspace workspace, Model packageModel);
    
    /**
     * Only the delete hook gets the ModelResource; the upload and update package document hooks
     * receive just the package model.
     */
    void deletePackageDocumentResource(Workspace workspace, Model packageModel, ModelResource resource);
    
    /**
     * Receives both the current and the target workspace, with the target last, after the move
     * request.
     */
    void movePackage(Workspace currentWorkspace, Model packageModel, PackageMoveWorkspaceRequest packageMoveWorkspaceRequest, Workspace targetWorkspace);
    
    /**
     * The three chat hooks differ by target: a model in a package, the same for a coding chat, and
     * the package model itself; none receives the message content.
     */
    void handleChatMessageForModelInPackage(Workspace workspace, Model packageModel, Model model);
    
    void handleCodingChatMessageForModelInPackage(Workspace workspace, Model packageModel, Model model);
    
    void handleChatMessageForPackageModel(Workspace workspace, Model packageModel);

}
