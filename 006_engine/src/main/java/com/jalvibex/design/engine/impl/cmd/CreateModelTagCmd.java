/*
 * Creates a model tag with a given name and tenant after checking that no tag with that name
 * already exists for the tenant. The new tag starts with a relation count of zero and is returned
 * as inserted.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class CreateModelTagCmd implements Command<ModelTag> {

    protected String name;
    protected String tenantId;

    public CreateModelTagCmd(String name, String tenantId) {
        this.name = name;
        this.tenantId = tenantId;
    }

    @Override
    public ModelTag execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(name)) {
            throw new FlowableIllegalArgumentException("name has to be provided");
        }

        ModelTagEntityManager modelTagEntityManager = CommandContextUtil.getModelTagEntityManager(commandContext);

        // Uniqueness is checked per name and tenant pair, so the same name may exist under another
        // tenant. The tenantId is not validated and is passed as given to both the lookup and the
        // new tag.
        List<ModelTagEntity> existingModelTags = modelTagEntityManager.findModelTagsByNameAndTenantId(name, tenantId);
        if (!existingModelTags.isEmpty()) {
            // Any existing match, not just exactly one, raises a conflict.
            throw new FlowableConflictException("Model tag with name " + name + " already exists");
        }

        ModelTagEntity modelTag = modelTagEntityManager.create();
        modelTag.setName(name);
        modelTag.setTenantId(tenantId);
        // A new tag is linked to no models, so its relation count starts at zero.
        modelTag.setRelationCount(0L);

        modelTagEntityManager.insert(modelTag);

        return modelTag;
    }
}
