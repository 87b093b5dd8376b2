/*
 * Applies tenant setup documents parsed by the Jackson ObjectMapper, each describing one tenant
 * with its workspaces, workspace permissions, tenant admin privileges and users. Documents are
 * collected through addInputStream or addClasspathResource, then setup() runs the builder as one
 * command that creates whatever is missing and grants links not already present. The name,
 * description and visibility of existing tenants and workspaces are left untouched, and existing
 * users are skipped. The result maps each tenant id to a TenantSetupImpl holding the tenant
 * status, per-workspace statuses, created logins and recorded admin privileges.
 */
package com.jalvibex.design.engine.impl.management;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserBuilder;
import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.management.Tenant;
import com.jalvibex.design.engine.api.management.TenantSetup;
import com.jalvibex.design.engine.api.management.TenantSetupBuilder;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceBuilder;
import com.jalvibex.design.engine.api.management.WorkspaceSetup;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.design.engine.impl.setup.TenantSetupDocument;
import com.jalvibex.design.engine.impl.setup.UserSetupDocument;
import com.jalvibex.design.engine.impl.setup.WorkspaceSetupDocument;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.util.ReflectUtil;

public class TenantSetupBuilderImpl implements TenantSetupBuilder, Command<Map<String, TenantSetup>> {

    protected final CommandExecutor commandExecutor;
    protected final ObjectMapper objectMapper;
    /**
     * Documents are parsed when they are added and processed in the order they were added.
     */
    protected final Collection<TenantSetupDocument> setupDocuments = new ArrayList<>();
    /**
     * Used only for users created by this setup and only when non-empty; users that already exist
     * keep their password.
     */
    protected String defaultUserPassword;

    public TenantSetupBuilderImpl(CommandExecutor commandExecutor, ObjectMapper objectMapper) {
        this.commandExecutor = commandExecutor;
        this.objectMapper = objectMapper;
    }

    /**
     * Parses the stream at call time, so malformed content fails here rather than during setup();
     * Jackson IOExceptions are rethrown unchecked.
     */
    public TenantSetupBuilder addInputStream(String resourceName, InputStream inputStream) {
        if (inputStream == null) {
            throw new FlowableIllegalArgumentException("inputStream for resource '" + resourceName + "' is null");
        }

        try {
            setupDocuments.add(objectMapper.readValue(inputStream, TenantSetupDocument.class));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return this;
    }

    @Override
    public TenantSetupBuilder addClasspathResource(String resource) {
        // try-with-resources closes the classpath stream after it has been parsed, and a null
        // stream means the resource does not exist.
        try (InputStream inputStream = ReflectUtil.getResourceAsStream(resource)) {
            if (inputStream == null) {
                throw new FlowableIllegalArgumentException("resource '" + resource + "' not found");
            }

            return addInputStream(resource, inputStream);

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public TenantSetupBuilder defaultUserPassword(String password) {
        this.defaultUserPassword = password;
        return this;
    }

    @Override
    public Map<String, TenantSetup> setup() {
        return commandExecutor.execute(this);
    }

    @Override
    public Map<String, TenantSetup> execute(CommandContext commandContext) {
        // With no documents, no engine work is done and an immutable empty map is returned.
        if (setupDocuments.isEmpty()) {
            return Collections.emptyMap();
        }

        // LinkedHashMap keeps the results in document order, keyed by tenant id.
        Map<String, TenantSetup> results = new LinkedHashMap<>();

        for (TenantSetupDocument document : setupDocuments) {
            // A second document for the same tenant id fails before it is applied, although
            // tenants from earlier documents have already been processed in this command.
            if (results.containsKey(document.getId())) {
                throw new FlowableIllegalArgumentException("Tenant with id " + document.getId() + " was already setup. "
                        + "It is not allowed to have different setup documents for the same tenant");
            }

            results.put(document.getId(), setupTenant(document, commandContext));
        }

        return results;
    }

    /**
     * Sets up one tenant in a fixed order: the tenant record, then each workspace, then tenant
     * admin privileges, then users. The status starts as unmodified and becomes created when the
     * tenant is inserted. Otherwise it becomes updated once any workspace reports a status other
     * than unmodified. Admin privileges and created users never change it.
     */
    protected TenantSetup setupTenant(TenantSetupDocument document, CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        TenantEntityManager tenantEntityManager = engineConfiguration.getEntityManagers().getTenantEntityManager();

        String documentId = document.getId();
        // An existing tenant is reused as is, and its name and description are not compared with
        // the document.
        Tenant tenant = tenantEntityManager.findById(documentId);

        TenantSetupImpl tenantSetup = new TenantSetupImpl();

        if (tenant == null) {
            tenantSetup.status = "created";
            // Goes through the management service's tenant builder, which inserts the tenant with
            // the document's name and description.
            tenant = engineConfiguration.getManagementService().createTenantBuilder(documentId)
                    .name(document.getName())
                    .description(document.getDescription())
                    .save();
        }

        Collection<WorkspaceSetupDocument> workspaces = document.getWorkspaces();
        if (workspaces != null) {
            for (WorkspaceSetupDocument workspaceSetupDocument : workspaces) {

                String workspaceKey = workspaceSetupDocument.getKey();
                // Workspace keys must be unique within one document; the check uses the keys
                // already recorded in this setup result.
                if (tenantSetup.workspacesSetup.containsKey(workspaceKey)) {
                    throw new FlowableIllegalArgumentException("Workspace with key " + workspaceKey + " was already setup in the tenant "
                            + documentId + ". It is not allowed to have multiple workspaces with the same key in one tenant");
                }
                WorkspaceSetup workspaceSetup = setupWorkspace(tenant, workspaceSetupDocument, commandContext);
                tenantSetup.workspacesSetup.put(workspaceKey, workspaceSetup);

                // Example: an existing tenant whose workspaces report unmodified and then created
                // ends as updated, while a created tenant stays created whatever its workspaces
                // report.
                if ("unmodified".equals(tenantSetup.status)
                        && !"unmodified".equals(workspaceSetup.getStatus())) {
                    tenantSetup.status = "updated";
                }
            }
        }

        // These privileges are granted through the identity service with only the principal and
        // the privilege name, no tenant id, and they are recorded in the result on every run.
        setupTenantAdminPermissions(tenantSetup, document.getAdminPermissions(), commandContext);

        Collection<UserSetupDocument> userSetups = document.getUsers();
        if (userSetups != null) {
            for (UserSetupDocument userSetup : userSetups) {
                boolean userCreated = setupUser(tenant, userSetup, commandContext);
                // Only logins that were actually created are reported, and existing users are
                // skipped without error.
                if (userCreated) {
                    tenantSetup.createdUsers.add(userSetup.getLogin());
                }

            }
        }

        return tenantSetup;
    }

    /**
     * Creates the workspace if its key is missing in the tenant, then adds any admin and modeler
     * links not yet present. A created workspace keeps the status created, and an existing one
     * becomes updated only when at least one new link was added.
     */
    protected WorkspaceSetup setupWorkspace(Tenant tenant, WorkspaceSetupDocument workspaceSetupDocument, CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        WorkspaceEntityManager workspaceEntityManager = engineConfiguration.getEntityManagers().getWorkspaceEntityManager();

        String workspaceKey = workspaceSetupDocument.getKey();
        Workspace workspace = workspaceEntityManager.findByTenantIdAndWorkspaceKey(tenant.getId(), workspaceKey);

        WorkspaceSetupImpl workspaceSetup = new WorkspaceSetupImpl(workspaceKey);

        DesignManagementService managementService = engineConfiguration.getManagementService();

        Set<LinkKey> existingIdentityLinks;
        // The name, description and visibility from the document are applied only at creation; an
        // existing workspace is not changed.
        if (workspace == null) {
            workspaceSetup.status = "created";
            WorkspaceBuilder workspaceBuilder = managementService.createWorkspaceBuilder(tenant.getId(), workspaceKey)
                    .name(workspaceSetupDocument.getName())
                    .description(workspaceSetupDocument.getDescription());

            String visibility = workspaceSetupDocument.getVisibility();
            // Visibility accepts private or public. Null leaves the builder's default, and any
            // other value throws, failing the whole command.
            if ("private".equals(visibility)) {
                workspaceBuilder.privateSpace();
            } else if ("public".equals(visibility)) {
                workspaceBuilder.publicSpace();
            } else if (visibility != null) {
                throw new FlowableIllegalArgumentException("Workspace with key " + workspaceKey + " in tenant "
                        + tenant.getId() + " has unknown visibility " + visibility);
            }

            workspace = workspaceBuilder.save();
            // A new workspace starts from an empty set, so every listed principal is granted.
            existingIdentityLinks = new HashSet<>();
        } else {
            // Existing links are reduced to user, group and type so they compare with the keys
            // built from the document.
            existingIdentityLinks = managementService.findWorkspaceIdentityLinks(tenant.getId(), workspaceKey).stream()
                    .map(LinkKey::new)
                    .collect(Collectors.toSet());
        }

        // Snapshot of the link count. addPermissions grows the set for each link it grants, so a
        // larger size afterwards means something was added.
        int initialLinks = existingIdentityLinks.size();

        addPermissions(workspaceSetupDocument.getAdminPermissions(), "admin", workspace, existingIdentityLinks,
                managementService);

        addPermissions(workspaceSetupDocument.getDesignPermissions(), "modeler", workspace, existingIdentityLinks,
                managementService);

        // Example: two existing links plus one new admin user gives 3 against 2, so an existing
        // workspace becomes updated while a created one stays created.
        if (initialLinks != existingIdentityLinks.size()) {
            if ("unmodified".equals(workspaceSetup.status)) {
                workspaceSetup.status = "updated";

            }
        }

        return workspaceSetup;
    }

    /**
     * Grants each listed user and group the given link type on the workspace, skipping principals
     * already in the set.
     */
    protected void addPermissions(WorkspaceSetupDocument.Permissions permissions, String type, Workspace workspace,
            Collection<LinkKey> existingIdentityLinks, DesignManagementService managementService) {
        String tenantId = workspace.getTenantId();
        String workspaceKey = workspace.getKey();

        if (permissions != null) {
            Collection<String> users = permissions.getUsers();
            if (users != null) {
                for (String user : users) {
                    // Set.add returns false for a link already present, which skips the grant. A
                    // user listed twice for the same type is granted once, while the same user in
                    // both the admin and modeler lists gets both.
                    if (existingIdentityLinks.add(new LinkKey(user, null, type))) {
                        managementService.addUserAccessToWorkspace(user, tenantId, workspaceKey, type);
                    }
                }
            }

            Collection<String> groups = permissions.getGroups();
            if (groups != null) {
                for (String group : groups) {
                    if (existingIdentityLinks.add(new LinkKey(null, group, type))) {
                        managementService.addGroupAccessToWorkspace(group, tenantId, workspaceKey, type);
                    }
                }
            }
        }
    }

    /**
     * Grants the admin privilege to each listed user and group and mirrors each grant into the
     * tenant setup result.
     */
    protected void setupTenantAdminPermissions(TenantSetupImpl tenantSetup, WorkspaceSetupDocument.Permissions permissions,
            CommandContext commandContext) {
        if (permissions != null) {
            DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
            DesignIdentityService identityService = engineConfiguration.getIdentityService();

            Collection<String> users = permissions.getUsers();
            if (users != null) {
                for (String user : users) {
                    identityService.addUserPrivilege(user, "admin");
                    tenantSetup.addUserPrivilege(user, "admin");
                }
            }

            Collection<String> groups = permissions.getGroups();
            if (groups != null) {
                for (String group : groups) {
                    identityService.addGroupPrivilege(group, "admin");
                    tenantSetup.addGroupPrivilege(group, "admin");
                }
            }
        }
    }

    protected boolean setupUser(Tenant tenant, UserSetupDocument userSetup, CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

        // The login serves as the user id both for the lookup and for the new user.
        String login = userSetup.getLogin();

        DesignUser existingUser = engineConfiguration.getIdentityQueryService().createUserQuery()
                .id(login)
                .singleResult();

        if (existingUser != null) {
            // In case the user already exists, then we do nothing
            return false;
        }

        // Blank name fields fall back to the login; for example, login designer1 with no first
        // name gets the first name designer1.
        DesignUserBuilder userBuilder = engineConfiguration.getIdentityService().createNewUserBuilder(login)
                .tenantId(tenant.getId())
                .firstName(StringUtils.defaultIfBlank(userSetup.getFirstName(), login))
                .lastName(StringUtils.defaultIfBlank(userSetup.getLastName(), login))
                .displayName(StringUtils.defaultIfBlank(userSetup.getDisplayName(), login));

        if (StringUtils.isNotEmpty(defaultUserPassword)) {
            userBuilder.password(defaultUserPassword);
        }

        if (StringUtils.isNotEmpty(userSetup.getEmail())) {
            userBuilder.email(userSetup.getEmail());
        }

        userBuilder.save();

        return true;
    }

    /**
     * Identity of a workspace link for duplicate detection. Links built from the document carry a
     * null group id for users and a null user id for groups.
     */
    protected static class LinkKey {
        protected final String userId;
        protected final String groupId;
        protected final String type;

        protected LinkKey(DesignIdentityLink identityLink) {
            this(identityLink.getUserId(), identityLink.getGroupId(), identityLink.getType());
        }

        protected LinkKey(String userId, String groupId, String type) {
            this.userId = userId;
            this.groupId = groupId;
            this.type = type;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            LinkKey linkKey = (LinkKey) o;
            // User and group ids may be null and are compared null-safely.
            return Objects.equals(userId, linkKey.userId) &&
                    Objects.equals(groupId, linkKey.groupId) &&
                    type.equals(linkKey.type);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, as the HashSet lookups in
            // setupWorkspace require.
            return Objects.hash(userId, groupId, type);
        }
    }

    /**
     * Mutable result for one tenant, filled in by setupTenant and its helpers.
     */
    public static class TenantSetupImpl implements TenantSetup {
        protected String status = "unmodified";
        /**
         * Insertion-ordered, and a login added twice is kept once.
         */
        protected Collection<String> createdUsers = new LinkedHashSet<>();
        protected Map<String, WorkspaceSetup> workspacesSetup = new LinkedHashMap<>();

        /**
         * Maps each user or group id to the privileges recorded for it, in the order they were
         * first seen.
         */
        protected Map<String, Collection<String>> userPrivileges = new LinkedHashMap<>();
        protected Map<String, Collection<String>> groupPrivileges = new LinkedHashMap<>();

        public String getStatus() {
            return status;
        }

        @Override
        public Collection<String> getCreatedUsers() {
            return createdUsers;
        }

        @Override
        public Map<String, Collection<String>> getUserPrivileges() {
            return userPrivileges;
        }

        public void addUserPrivilege(String userId, String privilege) {
            // Creates the privilege set on first use, so repeated grants of the same privilege are
            // stored once.
            userPrivileges.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(privilege);
        }

        @Override
        public Map<String, Collection<String>> getGroupPrivileges() {
            return groupPrivileges;
        }

        public void addGroupPrivilege(String groupId, String privilege) {
            groupPrivileges.computeIfAbsent(groupId, k -> new LinkedHashSet<>()).add(privilege);
        }

        /**
         * Returns a live view of the workspace results in processing order.
         */
        public Collection<WorkspaceSetup> getWorkspacesSetup() {
            return workspacesSetup.values();
        }
    }

    public static class WorkspaceSetupImpl implements WorkspaceSetup {
        protected final String key;
        /**
         * Only setupWorkspace changes this, to created or updated.
         */
        protected String status = "unmodified";

        public WorkspaceSetupImpl(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        @Override
        public String getStatus() {
            return status;
        }
    }

}
