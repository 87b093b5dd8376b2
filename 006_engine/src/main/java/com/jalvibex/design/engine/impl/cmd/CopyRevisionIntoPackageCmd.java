/*
 * Replaces the content of an existing package model with the models stored in a package revision's
 * export archive. After the import, child relations whose models were not in the revision are
 * removed. Children left with no parent are deleted together with their own children. The
 * package's document-file resources that the import did not report are also deleted. The imported
 * package model is returned, or null if the import produced none.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelImportResult;
import com.jalvibex.design.engine.api.runtime.ModelImporter;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.persistence.entity.Entity;

public class CopyRevisionIntoPackageCmd implements Command<Model> {
    
    protected final String packageRevisionId;
    protected final String packageId;
    
    public CopyRevisionIntoPackageCmd(String packageRevisionId, String packageId) {
        this.packageRevisionId = packageRevisionId;
        this.packageId = packageId;
    }

    @Override
    public Model execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(packageRevisionId)) {
            throw new FlowableIllegalArgumentException("packageRevisionId is empty");
        }

        if (StringUtils.isEmpty(packageId)) {
            throw new FlowableIllegalArgumentException("packageId is empty");
        }
        
        PackageRevisionEntityManager revisionEntityManager = CommandContextUtil.getPackageRevisionEntityManager(commandContext);
        // Loads the revision together with its export archive bytes, which are the only input to
        // the import below.
        PackageRevisionEntity packageRevision = revisionEntityManager.findByIdWithExportBytes(packageRevisionId);
        if (packageRevision == null) {
            throw new FlowableObjectNotFoundException("Package revision " + packageRevisionId + " does not exist", PackageRevision.class);
        }
        
        ModelEntityManager modelEntityManager = CommandContextUtil.getModelEntityManager(commandContext);
        ModelEntity model = modelEntityManager.findById(packageId);
        // The lookup result is handed straight to the package check. When it reports false, the id
        // is treated as naming no package and a not-found error is raised.
        if (!PackageType.isPackageModel(model)) {
            throw new FlowableObjectNotFoundException("Package model " + packageId + " does not exist");
        }
        
        // The revision's package type must accept the target model's type. Otherwise copying is
        // refused before anything is imported or changed.
        if (!packageRevision.getPackageType().matches(model.getModelType())) {
            throw new FlowableIllegalArgumentException("Not allowed to copy " + packageRevision.getPackageType()
                    + " revision into " + model.getModelType() + " model");
        }
        
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelImportResult importResult;
        
        // The archive is read entirely from memory. Try-with-resources closes both streams whether
        // the import returns or throws.
        try (ByteArrayInputStream exportBytesStream = new ByteArrayInputStream(packageRevision.getExportBytes());
                ZipInputStream zipInputStream = new ZipInputStream(exportBytesStream)) {
            
            // The importer is aimed at this package id and set to overwrite on clash, so the
            // revision's content is written into the existing package.
            ModelImporter modelImporter = engineConfiguration.getModelService().createModelImporter()
                    .packageModelId(packageId)
                    .overwriteOnClash();
            
            // The import is attributed to the authenticated user only when one is set. Otherwise
            // the importer is left without an explicit user.
            String userId = Authentication.getAuthenticatedUserId();
            if (StringUtils.isNotEmpty(userId)) {
                modelImporter.importUserId(userId);
            }

            // The package type is derived from the target model's type rather than from the
            // revision. The compatibility check above ties the two together.
            importResult = modelImporter.importModels(PackageType.from(model.getModelType()), zipInputStream);

        } catch (IOException ex) {
            // IOException is wrapped in the unchecked FlowableException, with the cause kept.
            throw new FlowableException("IO Exception while copying revision into workspace", ex);
        }
        
        ModelRelationSession relationSession = commandContext.getSession(ModelRelationSession.class);
        Collection<ModelRelationEntity> childModelRelations = relationSession.findChildModelRelations(packageId);
        // The package's current child relations are indexed by the pair of model type and key.
        // Collectors.toMap throws IllegalStateException if two relations share the same pair.
        Map<Pair<ModelType, String>, ModelRelationEntity> modelRelationsByModelTypeAndKey = childModelRelations.stream()
                .collect(Collectors.toMap(rel -> Pair.of(rel.getModelType(), rel.getModelKey()), Function.identity()));
        
        Model importedPackageModel = null;
        // Each imported non-package model removes its matching entry, so the map ends up holding
        // only children absent from the revision. Example: children (form, a) and (form, b), with
        // (form, a) imported, leave only (form, b). The package model is kept for the return
        // value; if several are imported, the last one wins.
        for (Model importedModel : importResult.getImportedModels()) {
            if (PackageType.isPackageModel(importedModel)) {
                importedPackageModel = importedModel;
            } else {
                modelRelationsByModelTypeAndKey.remove(Pair.of(importedModel.getModelType(), importedModel.getKey()));
            }
        }
        
        // Child relations to models that were not part of the imported revision are removed,
        // and models left without any parent are deleted.
        for (ModelRelationEntity modelRelation : modelRelationsByModelTypeAndKey.values()) {
            relationSession.removeRelation(modelRelation);
        }
        
        // This pass runs only after every stale relation is gone. A model whose sole parent was
        // this package therefore has no parents left and is deleted with its children. A model
        // still linked to another parent is kept.
        for (ModelRelationEntity modelRelation : modelRelationsByModelTypeAndKey.values()) {
            String modelId = modelRelation.getModelId();
            Collection<String> parentModelIds = relationSession.findParentModelIds(modelId);
            if (parentModelIds.isEmpty()) {
                engineConfiguration.getModelService().createModelDeleteBuilder()
                        .modelId(modelId)
                        .deleteChildModels()
                        .delete();
            }
        }
        
        // Stale documents are pruned only when the import produced a package model. Without one,
        // the command returns null.
        if (importedPackageModel != null) {
            removePackageDocumentsNotPartOfTheRevision(engineConfiguration, importResult, importedPackageModel);
        }

        return importedPackageModel;
    }
    
    /**
     * Deletes the package's resources of type document-file whose ids are not among the resources
     * the import reported. Example: existing r1, r2 and r3 with r1 and r3 imported leave r2 to be
     * deleted. Matching is by id only. Resources of other types are never touched, and an imported
     * resource whose id matches no existing one removes nothing.
     */
    protected void removePackageDocumentsNotPartOfTheRevision(DesignEngineConfiguration engineConfiguration, ModelImportResult importResult, 
            Model importedPackageModel) {
        
        ModelResourceEntityManager modelResourceEntityManager = engineConfiguration.getEntityManagers().getModelResourceEntityManager();
        Map<String, ModelResourceEntity> existingModelResources = modelResourceEntityManager.findModelResourcesByModelIdAndType(importedPackageModel.getId(),
                        "document-file")
                .stream()
                .collect(Collectors.toMap(Entity::getId, Function.identity()));
                
        Collection<ModelResource> importedModelResources = importResult.getImportedModelResources();
        for (ModelResource importedModelResource : importedModelResources) {
            existingModelResources.remove(importedModelResource.getId());
        }
        
        for (ModelResourceEntity modelResourceToDelete : existingModelResources.values()) {
            modelResourceEntityManager.delete(modelResourceToDelete);
        }
    }

}
