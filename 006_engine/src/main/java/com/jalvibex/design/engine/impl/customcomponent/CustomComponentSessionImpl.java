/*
 * Answers the session lookups by running project and component queries inside the owning command
 * context. Tenant-wide results are cached per tenant for the life of the session, so repeated
 * calls in one command run only one query. Lookups by project key or by project id query every
 * time.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.interceptor.CommandContext;

public class CustomComponentSessionImpl implements CustomComponentSession {

    protected final CommandContext commandContext;

    /**
     * Caches keyed by tenant id. The cached collections are returned as they are, so callers share
     * them, and changes made later in the same command are not reflected.
     */
    protected final Map<String, Collection<CustomComponentProject>> customComponentProjectsByTenant = new HashMap<>();
    protected final Map<String, Collection<CustomComponent>> customComponentsByTenant = new HashMap<>();

    public CustomComponentSessionImpl(CommandContext commandContext) {
        this.commandContext = commandContext;
    }

    @Override
    public CustomComponentProject getCustomComponentProjectForKeyAndTenant(String key, String tenantId) {
        // When several projects share the key and tenant, the first one in the returned list wins,
        // and no ordering is set, so which project that is can vary. No match gives null.
        CustomComponentProject customComponentProject = null;
        Collection<CustomComponentProject> customComponentProjects = new CustomComponentProjectQueryImpl(commandContext).key(key).tenantId(tenantId).list();
        if (customComponentProjects != null && !customComponentProjects.isEmpty()) {
            customComponentProject = customComponentProjects.iterator().next();
        }
        return customComponentProject;
    }

    @Override
    public Collection<CustomComponentProject> getCustomComponentProjectsForTenant(String tenantId) {
        // computeIfAbsent fetches only on the first call for each tenant. A null or empty tenant
        // id makes the query throw FlowableIllegalArgumentException.
        return customComponentProjectsByTenant.computeIfAbsent(tenantId, this::fetchCustomComponentProjectsByTenant);
    }

    @Override
    public Collection<CustomComponent> getCustomComponentsForTenant(String tenantId) {
        return customComponentsByTenant.computeIfAbsent(tenantId, this::fetchCustomComponentsByTenant);
    }

    @Override
    public Collection<CustomComponent> getCustomComponentsForProjectIdAndTenant(String projectId, String tenantId) {
        return fetchCustomComponentsByProjectAndTenant(projectId, tenantId);
    }

    protected Collection<CustomComponentProject> fetchCustomComponentProjectsByTenant(String tenantId) {
        return new CustomComponentProjectQueryImpl(commandContext).tenantId(tenantId).list();
    }

    protected Collection<CustomComponent> fetchCustomComponentsByTenant(String tenantId) {
        return new CustomComponentQueryImpl(commandContext).tenantId(tenantId).list();
    }

    protected Collection<CustomComponent> fetchCustomComponentsByProjectAndTenant(String projectId, String tenantId) {
        return new CustomComponentQueryImpl(commandContext).projectId(projectId).tenantId(tenantId).list();
    }

    /**
     * Nothing is buffered for writing, so flush and close have no work to do.
     */
    @Override
    public void flush() {
        // nothing to do
    }

    @Override
    public void close() {
        // nothing to do
    }
    
}
