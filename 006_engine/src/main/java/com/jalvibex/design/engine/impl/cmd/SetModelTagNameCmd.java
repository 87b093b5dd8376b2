package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Renames a model tag while keeping tag names unique within the tag's tenant. It checks that the
 * id and name are non-empty and that the tag exists. Renaming to the current name is a no-op;
 * otherwise any existing tag with the new name in that tenant raises a conflict, and only then is
 * the name set on the loaded entity.
 */
public class SetModelTagNameCmd implements Command<Void> {

    protected String modelTagId;
    protected String name;

    public SetModelTagNameCmd(String modelTagId, String name) {
        this.modelTagId = modelTagId;
        this.name = name;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(modelTagId)) {
            throw new FlowableIllegalArgumentException("modelTagId has to be provided");
        }

        if (StringUtils.isEmpty(name)) {
            throw new FlowableIllegalArgumentException("name has to be provided");
        }

        ModelTagEntityManager modelTagEntityManager = CommandContextUtil.getModelTagEntityManager(commandContext);
        ModelTagEntity existingModelTag = modelTagEntityManager.findById(modelTagId);
        if (existingModelTag == null) {
            throw new FlowableObjectNotFoundException("Model tag with id " + modelTagId + " does not exist", ModelTag.class);
        }

        // The comparison is exact and case-sensitive, so renaming "Draft" to "draft" still goes
        // through the uniqueness check below.
        if (name.equals(existingModelTag.getName())) {
            // Name is equal so no update needed
            return null;
        }

        // Uniqueness is scoped to the tag's own tenant. The same name can exist in another tenant.
        List<ModelTagEntity> existingModelTags = modelTagEntityManager.findModelTagsByNameAndTenantId(name, existingModelTag.getTenantId());
        if (!existingModelTags.isEmpty()) {
            throw new FlowableConflictException("Model tag with name " + name + " already exists");
        }

        // Only the field on the loaded entity is changed; no explicit update call is made.
        existingModelTag.setName(name);

        return null;
    }
}
