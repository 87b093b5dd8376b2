/*
 * MapStruct declaration that flattens a package model, a model and a workspace into one relation
 * response. Each target is read through a dotted path on the named parameter.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

@Mapper(componentModel = "spring")
public interface ModelRelationMapper {
    
    /**
     * Source paths start with the parameter names, so renaming a parameter breaks these mappings.
     */
    @Mapping(target="packageModelKey", source="packageModel.key")
    @Mapping(target="packageModelName", source="packageModel.name")
    @Mapping(target="modelKey", source="model.key")
    @Mapping(target="modelType", source="model.modelType")
    @Mapping(target="modelName", source="model.name")
    @Mapping(target="workspaceKey", source="workspace.key")
    @Mapping(target="workspaceName", source="workspace.name")
    ModelRelationInfoResponse map(Model packageModel, Model model, Workspace workspace);
}
