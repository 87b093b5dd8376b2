/*
 * Registers tenants from classpath JSON resources through the engine's tenant setup builder, and
 * later deletes them along with identities created for them. The registerTenant overloads choose
 * resource names and merge the setup results into managedTenants, keyed by tenant id.
 * deleteManagedTenants walks that map inside one command, deleting each tenant, its created users
 * and its listed user and group privileges, then clears the map. deleteTenants works from plain
 * ids instead: it removes the tenant entity if present and every user the identity query returns
 * for that tenant.
 */
package com.jalvibex.design.engine.test;

import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.management.TenantSetup;
import com.jalvibex.design.engine.api.management.TenantSetupBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntity;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class TenantSetupTestHelper {
    protected final DesignEngine designEngine;
    /**
     * Maps tenant id to the setup result that created it. It is filled by registerTenant and
     * emptied only by deleteManagedTenants.
     */
    protected Map<String, TenantSetup> managedTenants = new HashMap<>();

    public TenantSetupTestHelper(DesignEngine designEngine) {
        this.designEngine = designEngine;
    }

    protected void registerTenant(Class<?> testClass, TenantDeployment deployment) {
        String[] resources = deployment.resources();
        // With no resources given, the name comes from the class, e.g. com.example.FooTest gives
        // "com/example/FooTest.json".
        if(resources.length == 0) {
            resources = new String[] { testClass.getName().replace('.', '/') + ".json" };
        }

        managedTenants.putAll(registerTenant(resources));
    }

    protected void registerTenant(Class<?> testClass, Method method, TenantDeployment deployment) {
        String[] resources = deployment.resources();
        if(resources.length == 0) {
            // The default name adds the method, e.g. method testCreate on com.example.FooTest
            // gives "com/example/FooTest.testCreate.json".
            resources = new String[] { testClass.getName().replace('.', '/') + "." + method.getName() + ".json" };
        }

        managedTenants.putAll(registerTenant(resources));
    }

    /**
     * All resources go into one builder, so setup() runs once and returns the results for every
     * tenant defined across them.
     */
    protected Map<String, TenantSetup> registerTenant(String[] resources) {
        TenantSetupBuilder setupBuilder = designEngine.getManagementService().createTenantSetupBuilder();
        for (String resource : resources) {
            setupBuilder.addClasspathResource(resource);
        }

        return setupBuilder.setup();
    }

    protected void deleteManagedTenants() {
        // When nothing was registered, no command is executed.
        if (!managedTenants.isEmpty()) {

            // All deletions share one command context, since they run in a single execution.
            designEngine.getEngineConfiguration().getCommandExecutor().execute(commandContext -> {
                DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
                TenantEntityManager tenantEntityManager = configuration.getEntityManagers().getTenantEntityManager();
                DesignIdentityService identityService = configuration.getIdentityService();

                for (Entry<String, TenantSetup> entry : managedTenants.entrySet()) {
                    String tenantId = entry.getKey();
                    TenantSetup tenantSetup = entry.getValue();

                    tenantEntityManager.delete(tenantId);

                    // Only users recorded as created by the setup are deleted, and privileges are
                    // removed exactly as the setup result lists them per user and per group.
                    tenantSetup.getCreatedUsers().forEach(identityService::deleteUser);

                    for (Entry<String, Collection<String>> privilegeEntry : tenantSetup.getUserPrivileges().entrySet()) {
                        String userId = privilegeEntry.getKey();
                        for (String privilege : privilegeEntry.getValue()) {
                            identityService.deleteUserPrivilege(userId, privilege);
                        }
                    }
                    for (Entry<String, Collection<String>> privilegeEntry : tenantSetup.getGroupPrivileges().entrySet()) {
                        String groupId = privilegeEntry.getKey();
                        for (String privilege : privilegeEntry.getValue()) {
                            identityService.deleteGroupPrivilege(groupId, privilege);
                        }
                    }

                }

                return null;
            });
            // The map is cleared only after the command returns, so the next test of the same
            // class starts with no recorded tenants; if the command throws, the entries remain.
            managedTenants.clear();
        }
    }

    public void deleteTenants(Collection<String> tenants) {
        if (!tenants.isEmpty()) {
            designEngine.getEngineConfiguration().getCommandExecutor().execute(commandContext -> {
                TenantEntityManager tenantEntityManager = CommandContextUtil.getTenantEntityManager(commandContext);
                DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
                DesignIdentityService identityService = configuration.getIdentityService();
                DesignIdentityQueryService identityQueryService = configuration.getIdentityQueryService();

                for (String tenantId : tenants) {
                    // A missing tenant entity is skipped, but users are still queried and deleted,
                    // so ids of tenants already gone still have their users removed.
                    TenantEntity tenant = tenantEntityManager.findById(tenantId);
                    if (tenant != null) {
                        tenantEntityManager.delete(tenant);
                    }

                    identityQueryService.createUserQuery()
                        .tenantId(tenantId)
                        .list()
                        .forEach(user -> identityService.deleteUser(user.getId()));
                }

                return null;
            });
        }
    }
}
