/*
 * MapStruct mapper, generated as a Spring bean, that turns engine Workspace objects into REST
 * WorkspaceResponse objects, singly or as a list.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.Workspace;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper(componentModel = "spring")
public interface WorkspaceMapper {

    /**
     * State, shared workspace and permissions are left unset by this mapping.
     */
    @Mappings({ @Mapping(target = "state", ignore = true), @Mapping(target = "sharedWorkspace", ignore = true), @Mapping(target = "permissions", ignore = true) })
    WorkspaceResponse map(Workspace workspace);

    WorkspaceResponse.SharedWorkspace mapToShared(Workspace workspace);

    List<WorkspaceResponse> map(List<Workspace> workspaces);
}
