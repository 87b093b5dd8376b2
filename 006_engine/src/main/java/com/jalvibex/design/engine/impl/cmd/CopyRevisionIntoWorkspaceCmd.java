/*
 * Imports a package revision's export archive into a workspace and returns the package model
 * created by that import. The revision and the workspace must both exist. The workspace's key and
 * tenant id scope the importer, and the current authenticated user, if any, is recorded as the
 * importer. If the import yields no package model, the command fails instead of returning null.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelImportResult;
import com.jalvibex.design.engine.api.runtime.ModelImporter;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class CopyRevisionIntoWorkspaceCmd implements Command<Model> {
    
    protected final String packageRevisionId;
    protected final String workspaceId;
    
    public CopyRevisionIntoWorkspaceCmd(String packageRevisionId, String workspaceId) {
        this.packageRevisionId = packageRevisionId;
        this.workspaceId = workspaceId;
    }

    @Override
    public Model execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(packageRevisionId)) {
            throw new FlowableIllegalArgumentException("packageRevisionId is empty");
        }

        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }
        
        PackageRevisionEntityManager revisionEntityManager = CommandContextUtil.getPackageRevisionEntityManager(commandContext);
        // Loads the revision together with its export archive bytes, which feed the importer
        // below.
        PackageRevisionEntity packageRevision = revisionEntityManager.findByIdWithExportBytes(packageRevisionId);
        if (packageRevision == null) {
            throw new FlowableObjectNotFoundException("Package revision " + packageRevisionId + " does not exist", PackageRevision.class);
        }
        
        WorkspaceEntityManager workspaceEntityManager = CommandContextUtil.getWorkspaceEntityManager(commandContext);
        // The workspace entity is needed for its key and tenant id. A missing one is reported as a
        // not-found error before anything is read from the archive.
        WorkspaceEntity workspace = workspaceEntityManager.findById(workspaceId);
        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace " + workspaceId + " does not exist", Workspace.class);
        }
        
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        
        // The archive is read entirely from memory. Try-with-resources closes both streams on
        // return, on the exception below and on any import failure.
        try (ByteArrayInputStream exportBytesStream = new ByteArrayInputStream(packageRevision.getExportBytes());
                ZipInputStream zipInputStream = new ZipInputStream(exportBytesStream)) {
            
            // The importer is scoped by workspace key and tenant id rather than by a package model
            // id, so no existing package is named as the target.
            ModelImporter modelImporter = engineConfiguration.getModelService().createModelImporter()
                    .workspaceKey(workspace.getKey())
                    .tenantId(workspace.getTenantId());
            
            // The import is attributed to the authenticated user only when one is set.
            String userId = Authentication.getAuthenticatedUserId();
            if (StringUtils.isNotEmpty(userId)) {
                modelImporter.importUserId(userId);
            }

            // There is no target model to compare with, so the revision's own package type drives
            // the import.
            ModelImportResult importResult = modelImporter.importModels(packageRevision.getPackageType(), zipInputStream);
            // The first package model in the result is returned, and any further ones are ignored.
            // Returning from inside the try still closes both streams.
            for (Model importedModel : importResult.getImportedModels()) {
                if (PackageType.isPackageModel(importedModel)) {
                    return importedModel;
                }
            }
            
            // Reached when the import created no package model. The catch below handles only
            // IOException, so this FlowableException propagates unchanged.
            throw new FlowableException("No package was imported");

        } catch (IOException ex) {
            throw new FlowableException("IO Exception while copying revision into workspace", ex);
        }

    }

}
