/*
 * Spring component implementing the relation mapper by copying the key and name properties of each
 * argument that is not null.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;

import org.springframework.stereotype.Component;

@Component
public class ModelRelationMapperImpl implements ModelRelationMapper {

    @Override
    public ModelRelationInfoResponse map(Model packageModel, Model model, Workspace workspace) {
        // Returns null only when all three arguments are null. For example, with a null package
        // but a model and workspace present, it returns a response without the package pair.
        if (packageModel == null && model == null && workspace == null) {
            return null;
        }

        ModelRelationInfoResponse modelRelationInfoResponse = new ModelRelationInfoResponse();

        // Each argument is guarded separately, so one null argument only leaves its own properties
        // unset and does not stop the others from being copied.
        if (packageModel != null) {
            modelRelationInfoResponse.setPackageModelKey(packageModel.getKey());
            modelRelationInfoResponse.setPackageModelName(packageModel.getName());
        }
        if (model != null) {
            modelRelationInfoResponse.setModelKey(model.getKey());
            modelRelationInfoResponse.setModelType(model.getModelType());
            modelRelationInfoResponse.setModelName(model.getName());
        }
        if (workspace != null) {
            modelRelationInfoResponse.setWorkspaceKey(workspace.getKey());
            modelRelationInfoResponse.setWorkspaceName(workspace.getName());
        }

        return modelRelationInfoResponse;
    }
}
