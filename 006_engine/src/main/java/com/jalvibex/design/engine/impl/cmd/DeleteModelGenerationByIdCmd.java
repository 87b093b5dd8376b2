/*
 * Deletes one model generation by id. It rejects a null or empty id, loads the generation through
 * its entity manager, throws a not-found exception when none exists, and deletes the loaded
 * entity.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.generation.ModelGeneration;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteModelGenerationByIdCmd implements Command<Void> {

    /**
     * Final and assigned only in the constructor, which does no validation, so a null id is
     * accepted until execute runs.
     */
    protected final String id;

    public DeleteModelGenerationByIdCmd(String id) {
        this.id = id;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // Both null and "" fail here, before the entity manager is fetched.
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }

        ModelGenerationEntityManager modelGenerationEntityManager = CommandContextUtil.getModelGenerationEntityManager(commandContext);
        ModelGenerationEntity modelGeneration = modelGenerationEntityManager.findById(id);
        // A missing generation raises FlowableObjectNotFoundException typed as ModelGeneration.
        if (modelGeneration == null)
            throw new FlowableObjectNotFoundException("Model generation with id " + id + " does not exist", ModelGeneration.class);

        // The loaded entity is deleted, so delete only runs on a record that findById just
        // returned.
        modelGenerationEntityManager.delete(modelGeneration);
        return null;
    }
}
