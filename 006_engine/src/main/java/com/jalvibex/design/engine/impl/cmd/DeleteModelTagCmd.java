/*
 * Deletes a model tag and every relation that refers to it. After checking the id and confirming
 * the tag exists, it removes the relations by tag id through the tag relation entity manager. Only
 * then does it delete the tag entity, so the relations are always gone before the tag.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteModelTagCmd implements Command<Void> {

    protected String modelTagId;

    public DeleteModelTagCmd(String modelTagId) {
        this.modelTagId = modelTagId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Null or empty ids fail here with the message that the id has to be provided.
        if (StringUtils.isEmpty(modelTagId)) {
            throw new FlowableIllegalArgumentException("modelTagId has to be provided");
        }

        // The configuration is fetched once and used for both the tag and the tag relation entity
        // managers.
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelTagEntityManager modelTagEntityManager = engineConfiguration.getEntityManagers().getModelTagEntityManager();
        ModelTagEntity existingModelTag = modelTagEntityManager.findById(modelTagId);
        if (existingModelTag == null) {
            // Thrown before any relation is touched, so an unknown id deletes nothing.
            throw new FlowableObjectNotFoundException("Model tag with id " + modelTagId + " does not exist", ModelTag.class);
        }

        // Relations are removed by tag id in one call and must come before the tag delete below;
        // swapping the order would delete the tag while relations to it still exist.
        engineConfiguration.getEntityManagers().getModelTagRelationEntityManager().deleteModelTagRelationsByModelTagId(modelTagId);

        // The entity loaded above is the one deleted.
        modelTagEntityManager.delete(existingModelTag);

        return null;
    }
}
