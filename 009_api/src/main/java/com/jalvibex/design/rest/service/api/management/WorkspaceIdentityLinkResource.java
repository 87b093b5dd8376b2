/*
 * Exposes REST endpoints under /workspaces/{workspaceKey}/identity-links that list, read, create,
 * batch-update and delete the user and group links granting access to a workspace. Each request
 * validates its input, resolves the caller's security scope, loads the workspace by key within the
 * scope's tenant (404 if absent), then requires the "workspace.identity-link.edit" permission
 * (403). Create and update first run the Design license check. Single create and delete go through
 * the management service, while the batch update runs as one engine command on link entities.
 * Links are matched by family, identity id and type, held in the IdentityLinkKey record.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.rest.service.api.license.DesignFlowableProduct;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.FlowableProduct;
import com.jalvibex.license.LicenseCheckService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.flowable.common.engine.api.FlowableForbiddenException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Workspaces")
@RestController
public class WorkspaceIdentityLinkResource {

    /**
     * These two are the only family values accepted in path segments;
     * validateIdentityLinkArguments and IdentityLinkFamily.fromRest both compare against them.
     */
    private static final String IDENTITY_LINK_USER_FAMILY = "users";
    private static final String IDENTITY_LINK_GROUP_FAMILY = "groups";

    protected final DesignManagementService managementService;
    protected final WorkspacePermissionService workspacePermissionService;
    protected final LicenseCheckService licenseCheckService;
    protected final DesignEngineConfiguration engineConfiguration;

    public WorkspaceIdentityLinkResource(DesignManagementService managementService, WorkspacePermissionService workspacePermissionService,
                                         LicenseCheckService licenseCheckService, DesignEngineConfiguration engineConfiguration) {
        this.managementService = managementService;
        this.workspacePermissionService = workspacePermissionService;
        this.licenseCheckService = licenseCheckService;
        this.engineConfiguration = engineConfiguration;
    }

    @ApiOperation(value = "Get identity links for a workspace", tags = { "Workspaces" }, nickname = "listWorkspaceIdentityLinks")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the workspace was found and links are returned."),
            @ApiResponse(code = 403, message = "Indicates the user does not have access to the requested workspace or cannot access its identity links."),
            @ApiResponse(code = 404, message = "Indicates the requested workspace was not found.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/identity-links", produces = "application/json")
    public List<RestIdentityLink> getIdentityLinks(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey) {
        // The scope supplies the tenant for the workspace lookup and is passed on to the
        // permission check.
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        Workspace workspace = getWorkspaceByKey(workspaceKey, scope);

        // Listing needs the same edit permission as the write endpoints; no separate view
        // permission is checked here.
        if (!workspacePermissionService.hasPermission("workspace.identity-link.edit", workspace, scope)) {
            throw new FlowableForbiddenException("No permission to view identity links for a workspace");
        }

        // Links are looked up by the scope's tenant and the path key, and each is converted to the
        // REST shape in the order the service returns them.
        List<DesignIdentityLink> identityLinks = managementService.findWorkspaceIdentityLinks(scope.getTenantId(), workspaceKey);
        return identityLinks.stream()
                .map(RestIdentityLink::create)
                .toList();
    }

    @ApiOperation(value = "Create an identity link for a workspace", tags = { "Workspaces" }, nickname = "createWorkspaceIdentityLink", code = 201)
    @ApiResponses(value = {
            @ApiResponse(code = 201, message = "Indicates the workspace was found and the link was created."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have access to the requested workspace or cannot create an identity link."),
            @ApiResponse(code = 404, message = "Indicates the requested workspace was not found.") })
    @PostMapping(value = "/workspaces/{workspaceKey}/identity-links", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public RestIdentityLink createIdentityLink(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                               @RequestBody RestIdentityLink restLink) {

        // The license check comes before any validation, so an unlicensed call fails even with a
        // valid body.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });
        // Body validation runs before the workspace lookup and permission check, so a malformed
        // link yields 400 even for an unknown workspace.
        validateRestIdentityLInk(restLink);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        Workspace workspace = getWorkspaceByKey(workspaceKey, scope);

        if (!workspacePermissionService.hasPermission("workspace.identity-link.edit", workspace, scope)) {
            throw new FlowableForbiddenException("No permission to create identity links for a workspace");
        }

        // Public workspaces accept only links of type "owner"; any other type is rejected as a bad
        // request.
        if (workspace.isPublic() && !"owner".equals(restLink.getType())) {
            throw new FlowableIllegalArgumentException("Cannot add " + restLink.getType() + " to a public workspace");
        }

        String user = restLink.getUser();
        String type = restLink.getType();
        // Validation guaranteed exactly one of user or group is set, so a null user means the
        // group is non-null in the else branch; the existence check reads all the workspace's
        // links and throws a conflict on an exact family, id and type match.
        if (user != null) {
            validateIdentityLinkDoesNotExist(IdentityLinkFamily.user, user, type, workspace);
            managementService.addUserAccessToWorkspace(user, workspace.getTenantId(), workspaceKey, type);

        } else {
            String group = restLink.getGroup();
            validateIdentityLinkDoesNotExist(IdentityLinkFamily.group, group, type, workspace);
            managementService.addGroupAccessToWorkspace(group, workspace.getTenantId(), workspaceKey, type);
        }

        // The response is the request body itself, not a link read back from storage.
        return restLink;
    }

    @ApiOperation(value = "Update identity links for a workspace", tags = { "Workspaces" }, nickname = "updateWorkspaceIdentityLinks", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Indicates the workspace was found and the links were updated."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have access to the requested workspace or cannot update its identity links."),
            @ApiResponse(code = 404, message = "Indicates the requested workspace was not found.") })
    @PutMapping(value = "/workspaces/{workspaceKey}/identity-links", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void updateIdentityLinks(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                    @RequestBody WorkspaceUpdatePermissionsRequest request) {

        // As with create, the license check precedes every other step.
        licenseCheckService.executeLicenseCheck(new FlowableProduct[] { DesignFlowableProduct.DESIGN });

        Collection<RestIdentityLink> toAdd = request.getIdentityLinksToAdd();
        Collection<RestIdentityLink> toRemove = request.getIdentityLinksToRemove();

        // Null and empty are treated alike; the request fails only when both collections are
        // missing or empty, so a request that only removes links is valid.
        if ((toAdd == null || toAdd.isEmpty()) && (toRemove == null || toRemove.isEmpty())) {
            throw new FlowableIllegalArgumentException("At least one of the identityLinksToAdd or identityLinksToRemove has to be provided");
        }

        // Insertion-ordered sets keep the request order for the command and let add() detect
        // duplicates, since the record key compares family, identity id and type.
        Collection<IdentityLinkKey> linksToAdd = new LinkedHashSet<>();
        Collection<IdentityLinkKey> linksToRemove = new LinkedHashSet<>();

        if (toAdd != null) {
            for (RestIdentityLink link : toAdd) {
                IdentityLinkKey linkKey = createLinkKey(link);
                // add() returns false for a repeat, e.g. two entries for user u1 with type owner,
                // which fails the whole request; the key is built before validation, so a link
                // with neither user nor group becomes a group key with a null id and is then
                // rejected by validation.
                if (linksToAdd.add(linkKey)) {
                    validateRestIdentityLInk(link);
                } else {
                    throw new FlowableIllegalArgumentException("Adding a duplicate " + linkKey.type() + " "
                            + linkKey.family() + " " + linkKey.identityId() + " identity link");
                }
            }
        }
        if (toRemove != null) {
            for (RestIdentityLink link : toRemove) {
                IdentityLinkKey linkKey = createLinkKey(link);
                // Removals get their own duplicate check, independent of the additions, so one key
                // may appear in both lists at this stage.
                if (linksToRemove.add(linkKey)) {
                    validateRestIdentityLInk(link);
                } else {
                    throw new FlowableIllegalArgumentException("Removing a duplicate " + linkKey.type() + " "
                            + linkKey.family() + " " + linkKey.identityId() + " identity link");
                }
            }
            toRemove.forEach(this::validateRestIdentityLInk);
        }

        // The workspace and permission are resolved only after the body has been fully checked.
        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        Workspace workspace = getWorkspaceByKey(workspaceKey, scope);

        if (!workspacePermissionService.hasPermission("workspace.identity-link.edit", workspace, scope)) {
            throw new FlowableForbiddenException("No permission to update identity links for a workspace");
        }

        // On a public workspace every link to add must be an owner; removals are not restricted
        // here.
        if (workspace.isPublic() && !linksToAdd.isEmpty()) {
            for (IdentityLinkKey link : linksToAdd) {
                if (!"owner".equals(link.type())) {
                    throw new FlowableIllegalArgumentException("Cannot add " + link.type() + " to a public workspace");
                }
            }
        }

        // All additions and removals run inside one command, which checks them against the
        // workspace's stored links.
        engineConfiguration.getCommandExecutor().execute(new UpdateWorkspacePermissionsCmd(workspace, linksToAdd, linksToRemove));
    }

    @ApiOperation(value = "Get an identity link for a workspace", tags = { "Workspaces" }, nickname = "getWorkspaceIdentityLink")
    @ApiResponses(value = {
            @ApiResponse(code = 200, message = "Indicates the workspace was found."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have access to the requested workspace or cannot view the identity link."),
            @ApiResponse(code = 404, message = "Indicates the requested workspace or identity link was not found.") })
    @GetMapping(value = "/workspaces/{workspaceKey}/identity-links/{family}/{identityId}/{type}", produces = "application/json")
    public RestIdentityLink getIdentityLink(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                            @ApiParam(name = "family", value = "The family of the identity link (users or groups)", allowableValues = "users,groups") @PathVariable String family,
                                            @ApiParam(name = "identityId", value = "The id of the identity e.g. user or group id") @PathVariable String identityId,
                                            @ApiParam(name = "type", value = "The type of the identity link") @PathVariable String type) {

        // Family must be "users" or "groups" and id and type non-null before any lookup happens.
        validateIdentityLinkArguments(family, identityId, type);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        Workspace workspace = getWorkspaceByKey(workspaceKey, scope);

        if (!workspacePermissionService.hasPermission("workspace.identity-link.edit", workspace, scope)) {
            throw new FlowableForbiddenException("No permission to view identity links for a workspace");
        }

        // The full link list is loaded once and searched in memory; getIdentityLink throws 404
        // when no link matches family, id and type.
        List<DesignIdentityLink> identityLinks = findWorkspaceIdentityLinks(workspace);
        DesignIdentityLink identityLink = getIdentityLink(family, identityId, type, identityLinks);

        return RestIdentityLink.create(identityLink);
    }

    @ApiOperation(value = "Delete an identity link for a workspace", tags = { "Workspaces" }, nickname = "deleteWorkspaceIdentityLink", code = 204)
    @ApiResponses(value = {
            @ApiResponse(code = 204, message = "Indicates the identity link was deleted."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have access to the requested workspace or cannot delete the identity link."),
            @ApiResponse(code = 404, message = "Indicates the requested workspace or identity link was not found.") })
    @DeleteMapping(value = "/workspaces/{workspaceKey}/identity-links/{family}/{identityId}/{type}", produces = "application/json")
    @ResponseStatus(HttpStatus.NO_CONTENT)
    public void deleteIdentityLink(@ApiParam(name = "workspaceKey", value = "The key of the workspace") @PathVariable String workspaceKey,
                                   @ApiParam(name = "family", value = "The family of the identity link (users or groups)", allowableValues = "users,groups") @PathVariable String family,
                                   @ApiParam(name = "identityId", value = "The id of the identity e.g. user or group id") @PathVariable String identityId,
                                   @ApiParam(name = "type", value = "The type of the identity link") @PathVariable String type) {

        validateIdentityLinkArguments(family, identityId, type);

        DesignSecurityScope scope = DesignSecurityUtils.getCurrentUserSecurityScope();
        Workspace workspace = getWorkspaceByKey(workspaceKey, scope);

        if (!workspacePermissionService.hasPermission("workspace.identity-link.edit", workspace, scope)) {
            throw new FlowableForbiddenException("No permission to delete identity links for a workspace");
        }

        List<DesignIdentityLink> identityLinks = findWorkspaceIdentityLinks(workspace);
        DesignIdentityLink identityLink = getIdentityLink(family, identityId, type, identityLinks);

        // On a private workspace, deleting an owner link requires another owner link to remain;
        // owners are counted across user and group links alike.
        if (workspace.isPrivate() && "owner".equals(type)) {
            long totalOwners = identityLinks.stream()
                    .filter(link -> "owner".equals(link.getType()))
                    .count();

            // Example: a private workspace with one owner user and one owner group counts 2, so
            // either may be deleted; once only one remains, deleting it fails with 400.
            if (totalOwners < 2) {
                throw new FlowableIllegalArgumentException("Cannot delete last owner");
            }
        }

        // The stored link decides the family for removal: a link with a user id is removed as user
        // access, any other as group access, using the workspace's own tenant and key.
        if (identityLink.getUserId() != null) {
            managementService.removeUserAccessToWorkspace(identityLink.getUserId(), workspace.getTenantId(), workspace.getKey(), type);
        } else {
            managementService.removeGroupAccessToWorkspace(identityLink.getGroupId(), workspace.getTenantId(), workspace.getKey(), type);
        }
    }

    /**
     * Resolves the workspace only within the caller's tenant, so a key that exists only in another
     * tenant is reported as not found.
     */
    protected Workspace getWorkspaceByKey(String workspaceKey, DesignSecurityScope scope) {
        Workspace workspace = managementService.createWorkspaceQuery()
                .key(workspaceKey)
                .tenantId(scope.getTenantId())
                .singleResult();

        // A null single result becomes a 404 carrying the requested key.
        if (workspace == null) {
            throw new FlowableObjectNotFoundException("Workspace with key " + workspaceKey + " not found");
        }

        return workspace;
    }

    /**
     * Enforces exactly one of user or group plus a non-null type; create and update rely on this
     * before findIdentityLink, which calls equals on the id and type.
     */
    protected void validateRestIdentityLInk(RestIdentityLink restLink) {
        String group = restLink.getGroup();
        String user = restLink.getUser();
        if (group == null && user == null) {
            throw new FlowableIllegalArgumentException("A group or a user is required for an identity link.");

        } else if (group != null && user != null) {
            throw new FlowableIllegalArgumentException("Only one of user or group can be used for an identity link.");
        }

        String type = restLink.getType();
        if (type == null) {
            throw new FlowableIllegalArgumentException("The identity link type is required.");
        }
    }

    /**
     * Checks the path arguments of the single-link endpoints; family is checked first, so a bad
     * family is reported even when id or type is also missing.
     */
    protected void validateIdentityLinkArguments(String family, String identityId, String type) {
        if (!IDENTITY_LINK_USER_FAMILY.equals(family) && !IDENTITY_LINK_GROUP_FAMILY.equals(family)) {
            throw new FlowableIllegalArgumentException("Identity link family should be 'users' or 'groups'.");
        }

        if (identityId == null) {
           throw new FlowableIllegalArgumentException("identityId is required.");
        }

        if (type == null) {
            throw new FlowableIllegalArgumentException("type is required.");
        }
    }

    /**
     * Converts the path family to the enum and throws 404 when the in-memory search finds nothing.
     */
    protected DesignIdentityLink getIdentityLink(String familyString, String identityId, String type, List<DesignIdentityLink> identityLinks) {
        IdentityLinkFamily family = IdentityLinkFamily.fromRest(familyString);
        DesignIdentityLink identityLink = findIdentityLink(family, identityId, type, identityLinks);
        if (identityLink == null) {
            throw new FlowableObjectNotFoundException("Could not find " + type + " " + family + " " + identityId + " identity link", DesignIdentityLink.class);
        }
        return identityLink;
    }

    /**
     * Used by create to turn an exact existing match into a conflict instead of inserting a second
     * identical link.
     */
    protected void validateIdentityLinkDoesNotExist(IdentityLinkFamily family, String identityId, String type, Workspace workspace) {
        DesignIdentityLink identityLink = findIdentityLink(family, identityId, type, workspace);
        if (identityLink != null) {
            throw new FlowableConflictException(type + " " + family + " " + identityId + " already exists");
        }
    }

    protected List<DesignIdentityLink> findWorkspaceIdentityLinks(Workspace workspace) {
        return managementService.findWorkspaceIdentityLinks(workspace.getTenantId(), workspace.getKey());
    }

    /**
     * Fetches the workspace's links by its own tenant and key, then delegates to the list-based
     * search.
     */
    protected DesignIdentityLink findIdentityLink(IdentityLinkFamily family, String identityId, String type, Workspace workspace) {
        List<DesignIdentityLink> identityLinks = findWorkspaceIdentityLinks(workspace);
        return findIdentityLink(family, identityId, type, identityLinks);
    }

    /**
     * Linear scan returning the first link whose identity and type equal the arguments, or null;
     * identityId and type must be non-null because equals is called on them.
     */
    protected DesignIdentityLink findIdentityLink(IdentityLinkFamily family, String identityId, String type, List<DesignIdentityLink> identityLinks) {
        boolean isUser = IdentityLinkFamily.user == family;
        for (DesignIdentityLink identityLink : identityLinks) {
            // The user family compares only userId and the group family only groupId, so a user
            // and a group sharing an id never match each other.
            boolean identityMatches = isUser
                    ? identityId.equals(identityLink.getUserId())
                    : identityId.equals(identityLink.getGroupId());

            if (identityMatches && type.equals(identityLink.getType())) {
                return identityLink;
            }
        }
        return null;
    }

    /**
     * Applies a batch of link additions and removals for one workspace inside a single engine
     * command, working on link entities whose scope id is the workspace id and scope type is
     * "workspace".
     */
    protected static class UpdateWorkspacePermissionsCmd implements Command<Void> {

        protected final Workspace workspace;
        protected final Collection<IdentityLinkKey> linksToAdd;
        protected final Collection<IdentityLinkKey> linksToRemove;

        protected UpdateWorkspacePermissionsCmd(Workspace workspace, Collection<IdentityLinkKey> linksToAdd, Collection<IdentityLinkKey> linksToRemove) {
            this.workspace = workspace;
            this.linksToAdd = linksToAdd;
            this.linksToRemove = linksToRemove;
        }

        @Override
        public Void execute(CommandContext commandContext) {
            DesignIdentityLinkEntityManager identityLinkEntityManager =
                    CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getIdentityLinkEntityManager();

            // The current links are loaded once; both the add and remove checks use this snapshot,
            // not the state after additions.
            List<DesignIdentityLinkEntity> identityLinks = identityLinkEntityManager.findIdentityLinksByScopeIdAndScopeType(
                    workspace.getId(), "workspace");

            // Collectors.toMap throws IllegalStateException if two stored links produce the same
            // key.
            Map<IdentityLinkKey, DesignIdentityLinkEntity> identityLinksMap = identityLinks.stream()
                    .collect(Collectors.toMap(this::createLinkKey, Function.identity()));

            boolean hasNewOwner = false;
            if (!linksToAdd.isEmpty()) {
                for (IdentityLinkKey linkKey : linksToAdd) {
                    // An addition matching any stored link fails the command with a bad-request
                    // error rather than the conflict the create endpoint reports.
                    if (identityLinksMap.containsKey(linkKey)) {
                        throw new FlowableIllegalArgumentException(linkKey.type() + " " + linkKey.family() + " "
                                + linkKey.identityId() + " is already present in the workspace");
                    }
                    // Adding any owner link turns off the last-owner check for removals in the
                    // same command.
                    if ("owner".equals(linkKey.type())) {
                        hasNewOwner = true;
                    }

                    addIdentityLink(linkKey, workspace, identityLinkEntityManager);
                }
            }

            if (!linksToRemove.isEmpty()) {
                // A separate working copy of the owner links shrinks as owners are removed, so the
                // check sees removals made earlier in the loop.
                Map<IdentityLinkKey, DesignIdentityLinkEntity> ownerIdentityLinks = identityLinks.stream()
                        .filter(link -> "owner".equals(link.getType()))
                        .collect(Collectors.toMap(this::createLinkKey, Function.identity()));
                for (IdentityLinkKey linkKey : linksToRemove) {
                    // Lookups use the pre-addition snapshot, so a key both added and removed in
                    // one request fails here with "does not exist".
                    DesignIdentityLinkEntity linkToRemove = identityLinksMap.get(linkKey);
                    if (linkToRemove == null) {
                        throw new FlowableIllegalArgumentException(linkKey.type() + " " + linkKey.family() + " "
                                + linkKey.identityId() + " does not exist for the workspace");
                    }

                    // Example: a private workspace with owners u1 and u2; removing both without
                    // adding an owner empties the copy on the second removal, which throws; if the
                    // request also adds owner g1, both removals proceed.
                    if (!workspace.isPublic() && "owner".equals(linkToRemove.getType()) && !hasNewOwner) {
                        ownerIdentityLinks.remove(linkKey);
                        if (ownerIdentityLinks.isEmpty()) {
                            throw new FlowableIllegalArgumentException("Cannot remove owner " + linkKey.family() + " "
                                    + linkKey.identityId() + " because the workspace will be left with no owners");
                        }
                        identityLinkEntityManager.delete(linkToRemove);
                    } else {
                        identityLinkEntityManager.delete(linkToRemove);
                    }
                }
            }

            return null;
        }

        /**
         * Builds a new workspace-scoped entity with the key's type and either the user id or the
         * group id set, then inserts it.
         */
        protected void addIdentityLink(IdentityLinkKey linkKey, Workspace workspace, DesignIdentityLinkEntityManager entityManager) {
            DesignIdentityLinkEntity link = entityManager.create();
            link.setScopeId(workspace.getId());
            link.setScopeType("workspace");
            link.setType(linkKey.type());

            if (IdentityLinkFamily.user == linkKey.family()) {
                link.setUserId(linkKey.identityId());
            } else {
                link.setGroupId(linkKey.identityId());
            }

            entityManager.insert(link);
        }

        /**
         * Entity links with a user id become user keys and all others group keys, matching how
         * REST links are keyed so both sides compare equal.
         */
        protected IdentityLinkKey createLinkKey(DesignIdentityLink link) {
            String userId = link.getUserId();
            if (userId != null) {
                return new IdentityLinkKey(IdentityLinkFamily.user, userId, link.getType());
            } else {
                return new IdentityLinkKey(IdentityLinkFamily.group, link.getGroupId(), link.getType());
            }
        }
    }

    /**
     * Keys a REST link by its user if present, otherwise by its group, which may still be null
     * before validation.
     */
    protected IdentityLinkKey createLinkKey(RestIdentityLink link) {
        String user = link.getUser();
        if (user != null) {
            return new IdentityLinkKey(IdentityLinkFamily.user, user, link.getType());
        } else {
            return new IdentityLinkKey(IdentityLinkFamily.group, link.getGroup(), link.getType());
        }
    }

    /**
     * Record equality over all three components makes this usable as the set and map key above.
     */
    protected record IdentityLinkKey(IdentityLinkFamily family, String identityId, String type) {
    }

    protected enum IdentityLinkFamily {
        user,
        group;

        /**
         * Maps the plural path values to the enum and rejects anything else, including null, with
         * a bad-request error.
         */
        static IdentityLinkFamily fromRest(String family) {
            if (IDENTITY_LINK_USER_FAMILY.equals(family)) {
                return user;
            } else if (IDENTITY_LINK_GROUP_FAMILY.equals(family)) {
                return group;
            } else {
                throw new FlowableIllegalArgumentException("Identity link family should be 'users' or 'groups'. It was " + family);
            }
        }
    }
}
