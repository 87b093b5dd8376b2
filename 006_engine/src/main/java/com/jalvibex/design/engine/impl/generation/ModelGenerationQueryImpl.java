/*
 * Collects filter criteria for model generations and runs them as a count or a list. Flowable's
 * AbstractQuery supplies the public list, count and single-result calls and the ordering state,
 * and it calls executeCount or executeList inside a command context. Both of those hand this
 * object to the model generation entity manager as the criteria, and the getters below expose each
 * stored value. Each criterion setter returns this for chaining and rejects a null argument with
 * FlowableIllegalArgumentException. A criterion that is never set stays null, or false in the case
 * of withoutPackage.
 */
package com.jalvibex.design.engine.impl.generation;

import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.generation.ModelGeneration;
import com.jalvibex.design.engine.api.generation.ModelGenerationQuery;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.query.CacheAwareQuery;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.flowable.common.engine.impl.query.AbstractQuery;

public class ModelGenerationQueryImpl extends AbstractQuery<ModelGenerationQuery, ModelGeneration> 
        implements ModelGenerationQuery, CacheAwareQuery<ModelGenerationEntity> {

    /**
     * Fixed serial version for this serializable query object.
     */
    private static final long serialVersionUID = 1L;

    protected String id;
    protected String workspaceId;
    protected String workspaceKey;
    protected String packageKey;
    protected PackageType packageType;
    /**
     * Defaults to false; it becomes true only through withoutPackage(), and no method resets it.
     */
    protected boolean withoutPackage;
    protected String packageId;
    protected String name;
    protected String prompt;
    protected String status;
    protected String generationType;
    protected String scopeType;
    protected String tenantId;

    public ModelGenerationQueryImpl(CommandExecutor commandExecutor) {
        super(commandExecutor);
    }

    /**
     * Like the other single-value setters, this rejects only null, so an empty string is accepted
     * and stored as a criterion.
     */
    @Override
    public ModelGenerationQuery id(String id) {
        if (id == null) {
            throw new FlowableIllegalArgumentException("id is null");
        }
        this.id = id;
        return this;
    }
    
    @Override
    public ModelGenerationQuery workspaceId(String workspaceId) {
        if (workspaceId == null) {
            throw new FlowableIllegalArgumentException("workspaceId is null");
        }
        this.workspaceId = workspaceId;
        return this;
    }
    
    @Override
    public ModelGenerationQuery workspaceKey(String workspaceKey) {
        if (workspaceKey == null) {
            throw new FlowableIllegalArgumentException("workspaceKey is null");
        }
        this.workspaceKey = workspaceKey;
        return this;
    }
    
    /**
     * Both values are required together, and the key must also be non-empty, which is stricter
     * than the null-only checks elsewhere.
     */
    @Override
    public ModelGenerationQuery withPackage(String packageKey, PackageType packageType) {
        if (StringUtils.isEmpty(packageKey)) {
            throw new FlowableIllegalArgumentException("packageKey is empty");
        }
        if (packageType == null) {
            throw new FlowableIllegalArgumentException("packageType is null");
        }
        this.packageKey = packageKey;
        this.packageType = packageType;
        return this;
    }
    
    /**
     * Only raises the flag; it does not clear packageKey, packageType or packageId if those were
     * set earlier.
     */
    @Override
    public ModelGenerationQuery withoutPackage() {
        this.withoutPackage = true;
        return this;
    }
    
    @Override
    public ModelGenerationQuery packageId(String packageId) {
        if (packageId == null) {
            throw new FlowableIllegalArgumentException("packageId is null");
        }
        this.packageId = packageId;
        return this;
    }

    @Override
    public ModelGenerationQuery name(String name) {
        if (name == null) {
            throw new FlowableIllegalArgumentException("name is null");
        }
        this.name = name;
        return this;
    }

    @Override
    public ModelGenerationQuery prompt(String prompt) {
        if (prompt == null) {
            throw new FlowableIllegalArgumentException("prompt is null");
        }
        this.prompt = prompt;
        return this;
    }

    @Override
    public ModelGenerationQuery status(String status) {
        if (status == null) {
            throw new FlowableIllegalArgumentException("status is null");
        }
        this.status = status;
        return this;
    }

    @Override
    public ModelGenerationQuery generationType(String generationType) {
        if (generationType == null) {
            throw new FlowableIllegalArgumentException("generation type is null");
        }
        this.generationType = generationType;
        return this;
    }
    
    @Override
    public ModelGenerationQuery scopeType(String scopeType) {
        if (scopeType == null) {
            throw new FlowableIllegalArgumentException("scope type is null");
        }
        this.scopeType = scopeType;
        return this;
    }
    
    @Override
    public ModelGenerationQuery tenantId(String tenantId) {
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }
        this.tenantId = tenantId;
        return this;
    }
    
    /**
     * Adds CREATED as the sort property; the direction is chosen by the asc() or desc() call that
     * AbstractQuery expects next.
     */
    @Override
    public ModelGenerationQuery orderByCreated() {
        return orderBy(ModelGenerationQueryProperty.CREATED);
    }

    /**
     * Called by AbstractQuery for count(); the entity manager reads the criteria from this object.
     */
    @Override
    public long executeCount(CommandContext commandContext) {
        return CommandContextUtil.getModelGenerationEntityManager(commandContext).findModelGenerationCountByQueryCriteria(this);
    }

    /**
     * Called by AbstractQuery for list and single-result calls; paging and ordering come from the
     * inherited query state.
     */
    @Override
    public List<ModelGeneration> executeList(CommandContext commandContext) {
        return CommandContextUtil.getModelGenerationEntityManager(commandContext).findModelGenerationByQueryCriteria(this);
    }

    /**
     * Read-only accessors through which the entity manager sees each criterion; an unset criterion
     * comes back as null.
     */
    public String getId() {
        return id;
    }
    
    public String getWorkspaceId() {
        return workspaceId;
    }
    
    public String getWorkspaceKey() {
        return workspaceKey;
    }
    
    public String getPackageKey() {
        return packageKey;
    }
    
    public PackageType getPackageType() {
        return packageType;
    }
    
    public String getPackageId() {
        return packageId;
    }
    
    public boolean isWithoutPackage() {
        return withoutPackage;
    }

    public String getName() {
        return name;
    }

    public String getPrompt() {
        return prompt;
    }

    public String getStatus() {
        return status;
    }

    public String getGenerationType() {
        return generationType;
    }
    
    public String getScopeType() {
        return scopeType;
    }
    
    public String getTenantId() {
        return tenantId;
    }
}
