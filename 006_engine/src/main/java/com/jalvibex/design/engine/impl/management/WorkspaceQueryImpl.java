/*
 * Gathers filter criteria for workspaces and passes itself to the workspace entity manager, which
 * reads the getters to run a count or list query. The setters check their arguments and store
 * them; they can be called in any order. executeCount and executeList both call initializeQuery
 * first. It derives two extra kinds of state: the ids of the default tenant's shared workspaces,
 * when that was requested, and the group list split into chunks. These derived fields are filled
 * only during execution inside a command context, so their getters return null before any run.
 * Sorting uses the lower-cased key or name expressions defined in WorkspaceQueryProperty.
 */
package com.jalvibex.design.engine.impl.management;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.management.WorkspaceQuery;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.CacheAwareQuery;
import org.flowable.common.engine.impl.DefaultTenantProvider;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;
import org.flowable.common.engine.impl.util.CollectionUtil;

public class WorkspaceQueryImpl extends AbstractQuery<WorkspaceQuery, Workspace> implements WorkspaceQuery, CacheAwareQuery<WorkspaceEntity> {
    
    protected String id;
    protected Collection<String> idIn;
    protected Collection<String> idNotIn;
    protected String idNotEqualTo;
    
    protected String key;
    protected String keyLike;
    protected String keyLikeIgnoreCase;
    protected String keyNotEqualTo;
    protected Collection<String> keyNotIn;
    
    protected String searchText;
    protected PackageType allowedPackageType;
    
    protected String tenantId;
    
    protected String accessibleByUser;
    protected Collection<String> accessibleByGroups;
    /**
     * This is a chunked copy of accessibleByGroups filled by setSafeLists, with at most 1000 ids
     * per inner list. For example, 2500 groups become three lists of 1000, 1000 and 500.
     */
    protected List<List<String>> safeAccessibleByGroups;
    
    protected String visibility;
    
    protected String sharedWorkspaceId;
    protected boolean withoutSharedWorkspace;
    
    /**
     * These are never set by callers. initializeDefaultTenantSharedWorkspaces fills them with the
     * ids of the default tenant's shared workspaces and that tenant's id.
     */
    protected List<String> sharedWorkspaceIds;
    protected String sharedWorkspaceTenantId;
    protected boolean includeDefaultTenantSharedWorkspaces;
    
    public WorkspaceQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // This must run before the entity manager call, because the criteria read the derived
        // fields it fills.
        initializeQuery(commandContext);
        return CommandContextUtil.getWorkspaceEntityManager(commandContext).findWorkspaceCountByQueryCriteria(this);
    }

    @Override
    public List<Workspace> executeList(CommandContext commandContext) {
        // The list path derives the same state as the count path, so a count and a list on one
        // query object see the same criteria.
        initializeQuery(commandContext);
        return CommandContextUtil.getWorkspaceEntityManager(commandContext).findWorkspacesByQueryCriteria(this);
    }
    
    /**
     * Runs on every execution, so calling count and then list on the same query derives the values
     * again. If a later derivation finds nothing, values from an earlier run stay in place.
     */
    protected void initializeQuery(CommandContext commandContext) {
        initializeDefaultTenantSharedWorkspaces(commandContext);
        setSafeLists();
    }
    
    protected void initializeDefaultTenantSharedWorkspaces(CommandContext commandContext) {
        // Does nothing unless includeDefaultTenantSharedWorkspaces was called. When it was, the
        // result depends on whether a key filter is also set.
        if (includeDefaultTenantSharedWorkspaces) {
            DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
            DefaultTenantProvider defaultTenantProvider = engineConfiguration.getDefaultTenantProvider();
            DefaultTenantSharedWorkspaceProvider defaultTenantSharedWorkspaceProvider = engineConfiguration.getDefaultTenantSharedWorkspaceProvider();
            
            // With a key filter, at most one shared workspace can match, so only that workspace is
            // looked up. The lookup happens only if the provider's configured key set contains the
            // key; otherwise no shared ids are added.
            if (StringUtils.isNotEmpty(key)) {
                if (defaultTenantSharedWorkspaceProvider.getSharedWorkspaceKeys() != null && defaultTenantSharedWorkspaceProvider.getSharedWorkspaceKeys().contains(key)) {
                    WorkspaceEntity defaultSharedWorkspace = defaultTenantSharedWorkspaceProvider.findDefaultTenantSharedWorkspace(key);
                    if (defaultSharedWorkspace != null) {
                        sharedWorkspaceIds = new ArrayList<>(1);
                        sharedWorkspaceIds.add(defaultSharedWorkspace.getId());
                        // The default tenant is requested with the scope type "workspace" and null
                        // for the other two arguments, then stored alongside the ids.
                        sharedWorkspaceTenantId = defaultTenantProvider.getDefaultTenant(null, "workspace", null);
                    }
                }
                
            } else {
                // Without a key filter, all default-tenant shared workspaces are fetched. A null
                // or empty result leaves both the id list and the tenant id unset.
                List<WorkspaceEntity> defaultSharedWorkspaces = defaultTenantSharedWorkspaceProvider.findDefaultTenantSharedWorkspaces();
                if (defaultSharedWorkspaces != null && !defaultSharedWorkspaces.isEmpty()) {
                    // The list is sized exactly to the number of shared workspaces found, one id
                    // per entity.
                    sharedWorkspaceIds = new ArrayList<>(defaultSharedWorkspaces.size());
                    for (WorkspaceEntity defaultSharedWorkspace : defaultSharedWorkspaces) {
                        sharedWorkspaceIds.add(defaultSharedWorkspace.getId());
                    }
                    sharedWorkspaceTenantId = defaultTenantProvider.getDefaultTenant(null, "workspace", null);
                }
            }
        }
    }
    
    protected void setSafeLists() {
        if (accessibleByGroups != null) {
            // The partition only runs when groups were given. With a null group collection,
            // safeAccessibleByGroups stays null.
            safeAccessibleByGroups = CollectionUtil.partition(accessibleByGroups, 1000);
        }
    }

    @Override
    public WorkspaceQuery id(String id) {
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.id = id;
        return this;
    }
    
    @Override
    public WorkspaceQuery idIn(Collection<String> idIn) {
        // Empty collections are refused here and in idNotIn and keyNotIn, so any of these fields
        // that is set holds at least one element.
        if (idIn == null || idIn.isEmpty()) {
            throw new FlowableIllegalArgumentException("idIn cannot be null or empty");
        }
        this.idIn = idIn;
        return this;
    }
    
    @Override
    public WorkspaceQuery idNotIn(Collection<String> idNotIn) {
        if (idNotIn == null || idNotIn.isEmpty()) {
            throw new FlowableIllegalArgumentException("idNotIn cannot be null or empty");
        }
        this.idNotIn = idNotIn;
        return this;
    }
    
    @Override
    public WorkspaceQuery idNotEqualTo(String id) {
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.idNotEqualTo = id;
        return this;
    }
    
    @Override
    public WorkspaceQuery key(String key) {
        if (key == null) {
            throw new FlowableIllegalArgumentException("key is null");
        }
        this.key = key;
        return this;
    }
    
    @Override
    public WorkspaceQuery keyLike(String keyLike) {
        if (keyLike == null) {
            throw new FlowableIllegalArgumentException("keyLike is null");
        }
        this.keyLike = keyLike;
        return this;
    }
    
    @Override
    public WorkspaceQuery keyLikeIgnoreCase(String keyLikeIgnoreCase) {
        if (keyLikeIgnoreCase == null) {
            throw new FlowableIllegalArgumentException("keyLikeIgnoreCase is null");
        }
        this.keyLikeIgnoreCase = keyLikeIgnoreCase;
        return this;
    }
    
    @Override
    public WorkspaceQuery keyNotEqualTo(String keyNotEqualTo) {
        if (keyNotEqualTo == null) {
            throw new FlowableIllegalArgumentException("keyNotEqualTo is null");
        }
        this.keyNotEqualTo = keyNotEqualTo;
        return this;
    }
    
    @Override
    public WorkspaceQuery keyNotIn(Collection<String> keys) {
        if (keys == null || keys.isEmpty()) {
            throw new FlowableIllegalArgumentException("keys is empty");
        }
        this.keyNotIn = keys;
        return this;
    }
    
    @Override
    public WorkspaceQuery searchText(String searchText) {
        if (searchText == null) {
            throw new FlowableIllegalArgumentException("searchText is null");
        }
        
        // A text that already contains % is used as given. Otherwise it is wrapped for a contains
        // match: "sales" becomes "%sales%", while "sal%" stays unchanged.
        if (StringUtils.contains(searchText, '%')) {
            this.searchText = searchText;
        } else {
            this.searchText = "%" + searchText + "%";
        }
        return this;
    }
    
    @Override
    public WorkspaceQuery allowedPackageType(PackageType allowedPackageType) {
        if (allowedPackageType == null) {
            throw new FlowableIllegalArgumentException("allowedPackageType is null");
        }
        this.allowedPackageType = allowedPackageType;
        return this;
    }
    
    @Override
    public WorkspaceQuery tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }
        this.tenantId = tenantId;
        return this;
    }
    
    @Override
    public WorkspaceQuery accessibleByUserOrGroups(String userId, Collection<String> groups) {
        // Only the user id is required. groups may be null, in which case no chunked group lists
        // are built.
        if (userId == null) {
            throw new FlowableIllegalArgumentException("userId is null");
        }
        
        this.accessibleByUser = userId;
        this.accessibleByGroups = groups;
        
        return this;
    }
    
    @Override
    public WorkspaceQuery onlyPublic() {
        // The two visibility filters exclude each other: onlyPublic after onlyPrivate throws, but
        // calling the same one twice is allowed.
        if (visibility != null && (!visibility.equals("public"))) {
            throw new FlowableIllegalArgumentException("Cannot combine onlyPublic() with visibility " + visibility + " in the same query");
        }
        this.visibility = "public";
        return this;
    }
    
    @Override
    public WorkspaceQuery onlyPrivate() {
        if (visibility != null && (!visibility.equals("private"))) {
            throw new FlowableIllegalArgumentException("Cannot combine onlyPrivate() with visibility " + visibility + " in the same query");
        }
        this.visibility = "private";
        return this;
    }
    
    @Override
    public WorkspaceQuery sharedWorkspaceId(String sharedWorkspaceId) {
        if (StringUtils.isEmpty(sharedWorkspaceId)) {
            throw new FlowableIllegalArgumentException("sharedWorkspaceId is empty");
        }
        
        this.sharedWorkspaceId = sharedWorkspaceId;
        return this;
    }
    
    @Override
    public WorkspaceQuery withoutSharedWorkspace() {
        // Boolean flags like this one, and includeDefaultTenantSharedWorkspaces below, can be
        // switched on but never back off for the same query object.
        this.withoutSharedWorkspace = true;
        return this;
    }
    
    @Override
    public WorkspaceQuery includeDefaultTenantSharedWorkspaces() {
        this.includeDefaultTenantSharedWorkspaces = true;
        return this;
    }
    
    @Override
    public WorkspaceQuery orderByKey() {
        // Sorts through AbstractQuery.orderBy using the lower-cased key expression, so the order
        // does not depend on letter case.
        return orderBy(WorkspaceQueryProperty.KEY);
    }
    
    @Override
    public WorkspaceQuery orderByName() {
        return orderBy(WorkspaceQueryProperty.NAME);
    }

    // Getters
    
    @Override
    public String getId() {
        return id;
    }
    
    public String getIdNotEqualTo() {
        return idNotEqualTo;
    }
    
    public String getKey() {
        return key;
    }
    
    public String getKeyLike() {
        return keyLike;
    }
    
    public String getKeyLikeIgnoreCase() {
        return keyLikeIgnoreCase;
    }
    
    public Collection<String> getKeyNotIn() {
        return keyNotIn;
    }
    
    public String getSearchText() {
        return searchText;
    }
    
    public PackageType getAllowedPackageType() {
        return allowedPackageType;
    }
    
    public String getTenantId() {
        return tenantId;
    }
    
    public String getAccessibleByUser() {
        return accessibleByUser;
    }
    
    public Collection<String> getAccessibleByGroups() {
        return accessibleByGroups;
    }
    
    /**
     * Null until a query runs, because setSafeLists fills it only during execution.
     */
    public List<List<String>> getSafeAccessibleByGroups() {
        return safeAccessibleByGroups;
    }
    
    public String getVisibility() {
        return visibility;
    }
    
    public String getSharedWorkspaceId() {
        return sharedWorkspaceId;
    }
    
    public boolean isWithoutSharedWorkspace() {
        return withoutSharedWorkspace;
    }
    
    /**
     * Stays null unless includeDefaultTenantSharedWorkspaces was called and matching shared
     * workspaces were found during execution.
     */
    public List<String> getSharedWorkspaceIds() {
        return sharedWorkspaceIds;
    }
    
    public String getSharedWorkspaceTenantId() {
        return sharedWorkspaceTenantId;
    }
    
    public Collection<String> getIdIn() {
        return idIn;
    }
    
    public Collection<String> getIdNotIn() {
        return idNotIn;
    }
    
    public String getKeyNotEqualTo() {
        return keyNotEqualTo;
    }

}
