/*
 * A GET endpoint that returns every model of a package, each with the models it links to. It
 * resolves the workspace and package, then loads the package's models, including those from shared
 * and system workspaces, and indexes them by id. Next it loads the package's model relations and
 * turns them into child and parent sets keyed by ModelInfo. Each model becomes a direct entry of
 * the response, carrying a root flag and its children. Relations are looked up only through the id
 * index, so a relation to a model outside the query result is left out.
 */
package com.jalvibex.design.rest.service.api.model.hierarchy;

import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelRelation;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;
import com.jalvibex.design.rest.service.api.model.BaseModelResource;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PackageModelHierarchyResource extends BaseModelResource {

    public PackageModelHierarchyResource(WorkspaceResourceService workspaceResourceService, WorkspacePermissionService workspacePermissionService, ModelService modelService) {
        super(workspaceResourceService, workspacePermissionService, modelService);
    }

    @ApiOperation(nickname = "getPackageModelsHierarchy", value = "Package Models Hierarchy", produces = "application/json", tags = "Packages")
    @ApiResponses(value = {
        @ApiResponse(code = 200, message = "Indicates the request was successful."),
        @ApiResponse(code = 400, message = "Indicates the request was invalid."),
        @ApiResponse(code = 403, message = "Indicates the user does not have the rights to get the package models hierarchy in the package.")
    })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/hierarchy", produces = "application/json")
    public PackageModelHierarchyResponse getPackageModelHierarchy(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package") @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package") @PathVariable String packageKey
    ) {
        Workspace workspace = getWorkspaceByKey(workspaceKey);
        Model packageModel = getPackageInWorkspace(workspace, packageType, packageKey, false);

        List<Model> models = this.modelService.createModelQuery()
            .packageModelId(packageModel.getId())
            .workspaceId(workspace.getId())
            .includeSharedWorkspaceModels()
            .includeSystemWorkspaceModels()
            .list();

        // Collectors.toMap throws an IllegalStateException if the query returns two models with
        // the same id.
        Map<String, PackageModelHierarchyResponse.ModelInfo> modelInfoById = models.stream()
            .collect(Collectors.toMap(BaseModel::getId, PackageModelHierarchyResponse.ModelInfo::new));

        List<ModelRelation> modelRelations = this.modelService.createModelRelationQuery()
            .packageModelId(packageModel.getId())
            .list();

        // Both maps are keyed by ModelInfo, so they rely on its equals and hashCode, which use
        // only key and type. The HashSet values collapse repeated relations between the same pair.
        Map<PackageModelHierarchyResponse.ModelInfo, Set<PackageModelHierarchyResponse.ModelInfo>> modelChildren = new HashMap<>();
        Map<PackageModelHierarchyResponse.ModelInfo, Set<PackageModelHierarchyResponse.ModelInfo>> modelParents = new HashMap<>();
        for (ModelRelation relation : modelRelations) {
            PackageModelHierarchyResponse.ModelInfo parentModelInfo = modelInfoById.get(relation.getParentModelId());
            PackageModelHierarchyResponse.ModelInfo modelInfo = modelInfoById.get(relation.getModelId());
            // Drops a relation when either end is not among the queried models.
            if (parentModelInfo != null && modelInfo != null) {
                modelChildren.computeIfAbsent(parentModelInfo, k -> new HashSet<>()).add(modelInfo);
                modelParents.computeIfAbsent(modelInfo, k -> new HashSet<>()).add(parentModelInfo);
            }
        }

        PackageModelHierarchyResponse packageModelHierarchy = new PackageModelHierarchyResponse();
        packageModelHierarchy.setKey(packageModel.getKey());
        packageModelHierarchy.setName(packageModel.getName());
        // Every model is added at the top level, not only the roots, so a child model appears both
        // on its own and under its parent. The order comes from the response's comparator-sorted
        // set, not from this map.
        for (PackageModelHierarchyResponse.ModelInfo modelInfo : modelInfoById.values()) {
            Set<PackageModelHierarchyResponse.ModelInfo> parents = modelParents.getOrDefault(modelInfo, Collections.emptySet());
            // Only models with no parent get root set to true. For the others root stays null and
            // is left out of the JSON.
            if (parents.isEmpty()) {
                modelInfo.setRoot(true);
            }

            Set<PackageModelHierarchyResponse.ModelInfo> children = modelChildren.getOrDefault(modelInfo, Collections.emptySet());
            if (!children.isEmpty()) {
                // addChild stores a copy holding just the key and type, so the hierarchy is never
                // deeper than one level below each entry.
                children.forEach(modelInfo::addChild);
            }

            packageModelHierarchy.addChild(modelInfo);
        }

        return packageModelHierarchy;
    }
}
