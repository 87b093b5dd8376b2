/*
 * Gathers filter criteria for design-engine models through chained setter calls, then passes
 * itself to the model entity manager to count or list the matching models inside a command
 * context. Each setter checks its argument and stores it in a field, and the getters expose those
 * fields to the entity manager's lookup methods, which receive this query object. Before either
 * execution, initializeQuery fills derived fields: main-model type sets from the engine
 * configuration, resolved ids of the shared, template and system workspaces, and the group list
 * cut into chunks of 1000. Entities served from the cache pass through enhanceCachedValue, which
 * loads tags and star state on demand. Several setters refuse conflicting combinations, such as
 * workspaceKey with workspaceId, public with private, and template inclusion with exclusion.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.CacheAwareQuery;
import org.flowable.common.engine.impl.db.ListQueryParameterObject;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;
import org.flowable.common.engine.impl.util.CollectionUtil;

/**
 * Implementing CacheAwareQuery for ModelEntity routes cached entities through enhanceCachedValue,
 * so optional tag and star data requested by this query is also present on results that did not
 * come straight from the database.
 */
public class ModelQueryImpl extends AbstractQuery<ModelQuery, Model> implements ModelQuery, CacheAwareQuery<ModelEntity> {

    /**
     * Sorts by the model id in ascending order; the constructor installs it as the query's default
     * ordering so that results have a deterministic order.
     */
    protected static final ListQueryParameterObject.OrderBy MODEL_DEFAULT_ORDER_BY = new ListQueryParameterObject.OrderBy("RES.id", "asc", null);

    protected String id;
    protected Collection<String> ids;
    protected String key;
    protected Collection<String> keys;
    protected String name;
    protected ModelType modelType;
    protected ModelType modelTypeNotEqualTo;
    protected Collection<ModelType> modelTypesNotEqualTo;
    protected Collection<ModelType> modelTypes;
    protected String modelSubType;
    protected Collection<String> modelSubTypes;
    protected String searchText;
    protected boolean includeContent;
    protected boolean includeTags;
    /**
     * Id of the user whose star status is attached to each result; while it is null, no star
     * lookup happens in enhanceCachedValue.
     */
    protected String includeModelStarInfoFor;
    protected String packageModelId;
    protected String parentModelId;
    protected String parentModelIdNotEqualTo;
    /**
     * Valid only together with packageModelId; when set, initializeQuery fills the three type
     * collections below from the engine configuration.
     */
    protected boolean onlyMainModels;
    /**
     * No setter writes this or the next two collections; initializeQuery overwrites them from
     * configuration on every execution that has onlyMainModels set.
     */
    protected Collection<ModelType> mainRootModelTypesToInclude;
    protected Collection<ModelType> mainRootIgnoreParentModelTypes;
    protected Collection<ModelType> mainModelTypesToInclude;
    protected String tag;
    // A model must not have any of these tags
    protected Collection<String> tagNotIn;
    protected Collection<String> allTags;
    protected String tenantId;
    protected String workspaceKey;
    protected String workspaceId;
    /**
     * This and the next two ids are derived from workspaceId through the workspace providers at
     * execution time, unless they are already set; workspaceId(String) clears all three.
     */
    protected String defaultWorkspaceId;
    protected String systemWorkspaceId;
    protected String sharedModelTemplatesWorkspaceId;
    /**
     * Set by includeSharedWorkspaceModels(), and resolved into defaultWorkspaceId through the
     * shared workspace provider.
     */
    protected boolean includeDefaultWorkspaceModels;
    protected boolean includeSystemWorkspaceModels;
    protected boolean includeSharedModelTemplates;
    protected String accessibleByUser;
    protected Collection<String> accessibleByGroups;
    /**
     * accessibleByGroups split into lists of at most 1000 entries by setSafeLists; it stays null
     * when no groups were given.
     */
    protected List<List<String>> safeAccessibleByGroups;
    protected String lockedBy;
    protected String starredBy;
    protected String lastUpdatedBy;
    protected String createdBy;
    protected boolean locked;
    protected Collection<String> validationStatuses;
    /**
     * Holds "public", "private" or null; only onlyPublic() and onlyPrivate() write it, and each
     * rejects the other's value.
     */
    protected String visibility;
    /**
     * Three states: null means no template filter, true keeps only template models, and false
     * excludes them.
     */
    protected Boolean template;
    protected String paletteDefinitionCategory;
    protected String paletteDefinitionKey;

    public ModelQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
        this.defaultOrderBy = MODEL_DEFAULT_ORDER_BY;
    }

    /**
     * initializeQuery runs before the entity manager is called, so the derived fields (main types,
     * workspace ids, group chunks) are already filled when the count is built.
     */
    @Override
    public long executeCount(CommandContext commandContext) {
        initializeQuery(commandContext);
        return CommandContextUtil.getModelEntityManager(commandContext).findModelCountByQueryCriteria(this);
    }

    @Override
    public List<Model> executeList(CommandContext commandContext) {
        initializeQuery(commandContext);
        return CommandContextUtil.getModelEntityManager(commandContext).findModelsByQueryCriteria(this);
    }

    /**
     * Checks the onlyMainModels precondition first, so a misconfigured query fails before any
     * workspace lookups run.
     */
    protected void initializeQuery(CommandContext commandContext) {
        if (onlyMainModels) {
            if (packageModelId == null) {
                // Main-model filtering is defined relative to a package, so without packageModelId
                // the query is refused at execution time rather than when onlyMainModels() is
                // called.
                throw new FlowableIllegalArgumentException("onlyMainModels() can only be used in combination with packageModelId(String)");
            }

            DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
            this.mainRootModelTypesToInclude = engineConfiguration.getQueryMainRootModelTypes();
            this.mainRootIgnoreParentModelTypes = engineConfiguration.getQueryMainRootIgnoreParentModelTypes();
            this.mainModelTypesToInclude = engineConfiguration.getQueryMainModelTypes();
        }

        // Workspace ids are resolved before the group list is partitioned; the two steps are
        // independent, and each reads only fields set by the caller.
        initializeDefaultWorkspace(commandContext);

        setSafeLists();
    }

    /**
     * For each of the three include flags, workspaceId is required, and the related id is looked
     * up only while it is still null, so a later execution reuses an id resolved earlier. If a
     * provider finds no workspace, the id stays null.
     */
    protected void initializeDefaultWorkspace(CommandContext commandContext) {
        if (includeDefaultWorkspaceModels && workspaceId == null) {
            // The message refers to shared workspace models because includeDefaultWorkspaceModels
            // is the flag set by includeSharedWorkspaceModels().
            throw new FlowableIllegalArgumentException("workspaceId must be set when including shared workspace models");
        }

        if (includeDefaultWorkspaceModels && defaultWorkspaceId == null) {
            DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
            Workspace sharedWorkspace = configuration.getSharedWorkspaceProvider().findSharedWorkspaceForWorkspaceId(workspaceId);
            if (sharedWorkspace != null) {
                this.defaultWorkspaceId = sharedWorkspace.getId();
            }
        }

        if (includeSharedModelTemplates && workspaceId == null) {
            throw new FlowableIllegalArgumentException("workspaceId must be set when including shared model templates");
        }

        // Template workspace resolution uses its own provider from the configuration, separate
        // from the shared workspace provider used above.
        if (includeSharedModelTemplates && sharedModelTemplatesWorkspaceId == null) {
            DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
            Workspace sharedModelTemplateWorkspace = configuration.getSharedModelTemplatesWorkspaceProvider().findSharedWorkspaceForWorkspaceId(workspaceId);
            if (sharedModelTemplateWorkspace != null) {
                this.sharedModelTemplatesWorkspaceId = sharedModelTemplateWorkspace.getId();
            }
        }

        if (includeSystemWorkspaceModels && workspaceId == null) {
            throw new FlowableIllegalArgumentException("workspaceId must be set when including system workspace models");
        }

        // The system workspace is looked up with findSystemWorkspaceForWorkspaceId on the system
        // workspace provider, unlike the two shared lookups.
        if (includeSystemWorkspaceModels && systemWorkspaceId == null) {
            DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
            Workspace systemWorkspace = configuration.getSystemWorkspaceProvider().findSystemWorkspaceForWorkspaceId(workspaceId);
            if (systemWorkspace != null) {
                this.systemWorkspaceId = systemWorkspace.getId();
            }
        }
    }

    /**
     * Splits the groups into chunks of 1000, which bounds the number of values in each group list
     * handed to the lookup; for example, 2500 groups become chunks of 1000, 1000 and 500. No
     * groups leaves safeAccessibleByGroups null.
     */
    protected void setSafeLists() {
        if (accessibleByGroups != null) {
            safeAccessibleByGroups = CollectionUtil.partition(accessibleByGroups, 1000);
        }
    }

    public String getId() {
        return id;
    }

    /**
     * Completes a cached ModelEntity with the optional data this query asked for. It uses the
     * command context currently bound through CommandContextUtil, because no context is passed in.
     * Each part is loaded only when the entity has not yet initialized it, so an entity that is
     * already complete triggers no lookups.
     */
    @Override
    public void enhanceCachedValue(ModelEntity value) {
        if (includeTags && !value.isTagsInitialized()) {
            List<ModelTagRelationEntity> tagRelations = CommandContextUtil.getModelTagRelationEntityManager(
                    CommandContextUtil.getCommandContext()).findModelTagRelationsByModelId(value.getId());
            value.setTagsFromTagRelations(tagRelations);
        }
        if (includeModelStarInfoFor != null && !value.isStarInitialized()) {
            ModelStarEntity modelStar = CommandContextUtil.getModelStarEntityManager(
                    CommandContextUtil.getCommandContext()).findByUserIdModelId(includeModelStarInfoFor, value.getId());
            // A missing star record means the user has not starred the model, so the flag is set
            // to false instead of being left unset.
            value.setStarred(modelStar != null);
        }
    }

    @Override
    public ModelQuery id(String id) {
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.id = id;
        return this;
    }

    @Override
    public ModelQuery ids(Collection<String> ids) {
        // Empty and null collections are both rejected, so an empty id list can never reach the
        // query as a filter that matches nothing.
        if (ids == null || ids.isEmpty()) {
            throw new FlowableIllegalArgumentException("ids is empty");
        }
        this.ids = ids;
        return this;
    }

    @Override
    public ModelQuery key(String key) {
        if (key == null) {
            throw new FlowableIllegalArgumentException("key is null");
        }

        this.key = key;
        return this;
    }

    @Override
    public ModelQuery keys(Collection<String> keys) {
        if (keys == null || keys.isEmpty()) {
            throw new FlowableIllegalArgumentException("keys is empty");
        }

        this.keys = keys;
        return this;
    }

    @Override
    public ModelQuery name(String name) {
        if (name == null) {
            throw new FlowableIllegalArgumentException("name is null");
        }
        this.name = name;
        return this;
    }

    @Override
    public ModelQuery modelType(ModelType modelType) {
        if (modelType == null) {
            throw new FlowableIllegalArgumentException("modelType is null");
        }
        this.modelType = modelType;
        return this;
    }

    @Override
    public ModelQuery modelTypeNotEqualTo(ModelType modelType) {
        if (modelType == null) {
            throw new FlowableIllegalArgumentException("modelType is null");
        }

        this.modelTypeNotEqualTo = modelType;
        return this;
    }

    @Override
    public ModelQuery modelTypesNotEqualTo(Collection<ModelType> modelTypes) {
        if (modelTypes == null || modelTypes.isEmpty()) {
            throw new FlowableIllegalArgumentException("modelTypes is empty");
        }

        this.modelTypesNotEqualTo = modelTypes;
        return this;
    }

    @Override
    public ModelQuery modelTypes(Collection<ModelType> modelTypes) {
        if (modelTypes == null || modelTypes.isEmpty()) {
            throw new FlowableIllegalArgumentException("modelTypes is empty");
        }
        this.modelTypes = modelTypes;
        return this;
    }

    @Override
    public ModelQuery modelSubType(String modelSubType) {
        if (modelSubType == null) {
            throw new FlowableIllegalArgumentException("modelSubType is null");
        }
        this.modelSubType = modelSubType;
        return this;
    }

    @Override
    public ModelQuery modelSubTypes(Collection<String> modelSubTypes) {
        if (modelSubTypes == null || modelSubTypes.isEmpty()) {
            throw new FlowableIllegalArgumentException("modelSubTypes is empty");
        }
        this.modelSubTypes = modelSubTypes;
        return this;
    }

    /**
     * Text that already contains '%' is stored unchanged, so the caller keeps control of its
     * wildcards. Any other text is wrapped in '%' on both sides; for example, "order" becomes
     * "%order%".
     */
    @Override
    public ModelQuery searchText(String searchText) {
        if (searchText == null) {
            throw new FlowableIllegalArgumentException("searchText is null");
        }
        if (StringUtils.contains(searchText, '%')) {
            this.searchText = searchText;

        } else {
            this.searchText = '%' + searchText + '%';
        }

        return this;
    }

    @Override
    public ModelQuery includeContent() {
        this.includeContent = true;
        return this;
    }

    @Override
    public ModelQuery includeTags() {
        this.includeTags = true;
        return this;
    }

    @Override
    public ModelQuery includeModelStarInfoFor(String userId) {
        // StringUtils.isEmpty treats both null and "" as empty, so neither can become the user for
        // star information.
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        this.includeModelStarInfoFor = userId;
        return this;
    }

    @Override
    public ModelQuery packageModelId(String packageModelId) {
        if (packageModelId == null) {
            throw new FlowableIllegalArgumentException("packageModelId is null");
        }
        this.packageModelId = packageModelId;
        return this;
    }

    @Override
    public ModelQuery parentModelId(String parentModelId) {
        if (parentModelId == null) {
            throw new FlowableIllegalArgumentException("parentModelId is null");
        }
        this.parentModelId = parentModelId;
        return this;
    }

    @Override
    public ModelQuery parentModelIdNotEqualTo(String parentModelId) {
        if (parentModelId == null) {
            throw new FlowableIllegalArgumentException("parentModelId is null");
        }
        this.parentModelIdNotEqualTo = parentModelId;
        return this;
    }

    @Override
    public ModelQuery onlyMainModels() {
        this.onlyMainModels = true;
        return this;
    }

    @Override
    public ModelQuery tag(String tag) {
        if (tag == null) {
            throw new FlowableIllegalArgumentException("tag is null");
        }
        this.tag = tag;
        return this;
    }

    @Override
    public ModelQuery tagNotIn(Collection<String> tags) {
        if (tags == null || tags.isEmpty()) {
            throw new FlowableIllegalArgumentException("tags is empty");
        }
        this.tagNotIn = tags;
        return this;
    }

    @Override
    public ModelQuery hasAllTags(Collection<String> tags) {
        if (tags == null || tags.isEmpty()) {
            throw new FlowableIllegalArgumentException("tags is empty");
        }
        this.allTags = tags;
        return this;
    }

    @Override
    public ModelQuery tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }
        this.tenantId = tenantId;
        return this;
    }

    /**
     * workspaceKey and workspaceId exclude each other no matter which is called first: whichever
     * setter comes second throws.
     */
    @Override
    public ModelQuery workspaceKey(String workspaceKey) {
        if (workspaceKey == null) {
            throw new FlowableIllegalArgumentException("workspaceKey is null");
        }
        if (workspaceId != null) {
            throw new FlowableIllegalArgumentException("Cannot combine workspaceKey(String) with workspaceId(String) in the same query");
        }
        this.workspaceKey = workspaceKey;
        return this;
    }

    @Override
    public ModelQuery workspaceId(String workspaceId) {
        if (workspaceId == null) {
            throw new FlowableIllegalArgumentException("workspaceId is null");
        }
        if (workspaceKey != null) {
            throw new FlowableIllegalArgumentException("Cannot combine workspaceId(String) with workspaceKey(String) in the same query");
        }

        // Clearing the resolved ids makes them be looked up again for the new workspace at
        // execution time.
        this.workspaceId = workspaceId;
        this.defaultWorkspaceId = null;
        this.systemWorkspaceId = null;
        this.sharedModelTemplatesWorkspaceId = null;
        return this;
    }

    /**
     * Sets the flag that initializeDefaultWorkspace checks; the query then fails at execution
     * unless workspaceId(String) was also called.
     */
    @Override
    public ModelQuery includeSharedWorkspaceModels() {
        this.includeDefaultWorkspaceModels = true;
        return this;
    }

    @Override
    public ModelQuery includeSystemWorkspaceModels() {
        this.includeSystemWorkspaceModels = true;
        return this;
    }

    @Override
    public ModelQuery includeSharedModelTemplates() {
        this.includeSharedModelTemplates = true;
        return this;
    }

    /**
     * Only the user id is mandatory; groups may be null, in which case setSafeLists produces no
     * group chunks.
     */
    @Override
    public ModelQuery accessibleByUserOrGroups(String userId, Collection<String> groups) {
        if (userId == null) {
            throw new FlowableIllegalArgumentException("userId is null");
        }
        this.accessibleByUser = userId;
        this.accessibleByGroups = groups;
        return this;
    }

    @Override
    public ModelQuery starredBy(String userId) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        this.starredBy = userId;
        return this;
    }

    @Override
    public ModelQuery lastUpdatedBy(String userId) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        this.lastUpdatedBy = userId;
        return this;
    }

    @Override
    public ModelQuery createdBy(String userId) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        this.createdBy = userId;
        return this;
    }

    @Override
    public ModelQuery lockedBy(String lockedBy) {
        if (lockedBy == null) {
            throw new FlowableIllegalArgumentException("lockedBy is null");
        }
        this.lockedBy = lockedBy;
        return this;
    }

    @Override
    public ModelQuery locked() {
        this.locked = true;
        return this;
    }

    @Override
    public ModelQuery validationStatuses(Collection<String> validationStatuses) {
        if (validationStatuses == null || validationStatuses.isEmpty()) {
            throw new FlowableIllegalArgumentException("validationStatuses is empty");
        }
        this.validationStatuses = validationStatuses;
        return this;
    }

    @Override
    public ModelQuery onlyPublic() {
        // Calling onlyPublic() twice is allowed, because the check passes when visibility is
        // already "public"; it fails only after onlyPrivate().
        if (visibility != null && !visibility.equals("public")) {
            throw new FlowableIllegalArgumentException("Cannot combine onlyPublic() with visibility " + visibility + " in the same query");
        }
        this.visibility = "public";
        return this;
    }

    @Override
    public ModelQuery onlyPrivate() {
        if (visibility != null && !visibility.equals("private")) {
            throw new FlowableIllegalArgumentException("Cannot combine onlyPrivate() with visibility " + visibility + " in the same query");
        }
        this.visibility = "private";
        return this;
    }

    @Override
    public ModelQuery onlyTemplateModels() {
        // Boolean.FALSE.equals is safe on a null template field, so the first template call passes
        // and only a conflicting earlier call throws.
        if (Boolean.FALSE.equals(this.template)) {
            throw new FlowableIllegalArgumentException("Cannot combine onlyTemplateModels() with excludeTemplateModels() in the same query");
        }
        this.template = true;
        return this;
    }

    @Override
    public ModelQuery excludeTemplateModels() {
        if (Boolean.TRUE.equals(this.template)) {
            throw new FlowableIllegalArgumentException("Cannot combine excludeTemplateModels() with onlyTemplateModels() in the same query");
        }
        this.template = false;
        return this;
    }

    @Override
    public ModelQuery paletteDefinitionCategory(String paletteDefinitionCategory) {
        if (paletteDefinitionCategory == null) {
            throw new FlowableIllegalArgumentException("paletteDefinitionCategory is null");
        }
        this.paletteDefinitionCategory = paletteDefinitionCategory;
        return this;
    }

    @Override
    public ModelQuery paletteDefinitionKey(String paletteDefinitionKey) {
        if (paletteDefinitionKey == null) {
            throw new FlowableIllegalArgumentException("paletteDefinitionKey is null");
        }
        this.paletteDefinitionKey = paletteDefinitionKey;
        return this;
    }

    @Override
    public ModelQuery orderByLastUpdated() {
        // Sorts on the last_updated column through ModelQueryProperty.LAST_UPDATED, which replaces
        // the default id ordering when chosen.
        return orderBy(ModelQueryProperty.LAST_UPDATED);
    }

    @Override
    public ModelQuery orderByName() {
        // MODEL_NAME sorts on the lowercased name, so names that differ only in letter case sort
        // together.
        return orderBy(ModelQueryProperty.MODEL_NAME);
    }

    // getters ////////////////////////////////////////// 

    public Collection<String> getIds() {
        return ids;
    }

    public String getKey() {
        return key;
    }

    public Collection<String> getKeys() {
        return keys;
    }

    public String getName() {
        return name;
    }

    public ModelType getModelType() {
        return modelType;
    }

    public ModelType getModelTypeNotEqualTo() {
        return modelTypeNotEqualTo;
    }

    public Collection<ModelType> getModelTypesNotEqualTo() {
        return modelTypesNotEqualTo;
    }

    public Collection<ModelType> getModelTypes() {
        return modelTypes;
    }

    public String getModelSubType() {
        return modelSubType;
    }

    public Collection<String> getModelSubTypes() {
        return modelSubTypes;
    }

    public String getSearchText() {
        return searchText;
    }

    public boolean isIncludeContent() {
        return includeContent;
    }

    public boolean isIncludeTags() {
        return includeTags;
    }

    public String getIncludeModelStarInfoFor() {
        return includeModelStarInfoFor;
    }

    public String getPackageModelId() {
        return packageModelId;
    }

    public String getParentModelId() {
        return parentModelId;
    }

    public String getParentModelIdNotEqualTo() {
        return parentModelIdNotEqualTo;
    }

    public boolean isOnlyMainModels() {
        return onlyMainModels;
    }

    public Collection<ModelType> getMainRootModelTypesToInclude() {
        return mainRootModelTypesToInclude;
    }

    public Collection<ModelType> getMainRootIgnoreParentModelTypes() {
        return mainRootIgnoreParentModelTypes;
    }

    public Collection<ModelType> getMainModelTypesToInclude() {
        return mainModelTypesToInclude;
    }

    public String getTag() {
        return tag;
    }

    public Collection<String> getTagNotIn() {
        return tagNotIn;
    }

    public Collection<String> getAllTags() {
        return allTags;
    }

    /**
     * Returns -1 when hasAllTags was never called, which distinguishes "no all-tags filter" from
     * an actual count of tags.
     */
    public int getAllTagsSize() {
        return (allTags != null) ? allTags.size() : -1;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getWorkspaceKey() {
        return workspaceKey;
    }

    public String getDefaultWorkspaceId() {
        return defaultWorkspaceId;
    }

    public String getSystemWorkspaceId() {
        return systemWorkspaceId;
    }

    public String getSharedModelTemplatesWorkspaceId() {
        return sharedModelTemplatesWorkspaceId;
    }

    public String getWorkspaceId() {
        return workspaceId;
    }

    public boolean isIncludeDefaultWorkspaceModels() {
        return includeDefaultWorkspaceModels;
    }

    public String getAccessibleByUser() {
        return accessibleByUser;
    }

    public Collection<String> getAccessibleByGroups() {
        return accessibleByGroups;
    }

    /**
     * Group chunks built by setSafeLists; this is null until a query has executed with groups set.
     */
    public List<List<String>> getSafeAccessibleByGroups() {
        return safeAccessibleByGroups;
    }

    public String getStarredBy() {
        return starredBy;
    }

    public String getLastUpdatedBy() {
        return lastUpdatedBy;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public boolean isLocked() {
        return locked;
    }

    public Collection<String> getValidationStatuses() {
        return validationStatuses;
    }

    public String getVisibility() {
        return visibility;
    }

    public Boolean getTemplate() {
        return template;
    }

    public String getPaletteDefinitionCategory() {
        return paletteDefinitionCategory;
    }

    public String getPaletteDefinitionKey() {
        return paletteDefinitionKey;
    }
}
