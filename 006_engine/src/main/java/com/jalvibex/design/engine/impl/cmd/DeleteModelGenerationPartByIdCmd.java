/*
 * Deletes one model generation part by id. The command rejects a null or empty id, fetches the
 * part through its own entity manager, throws a not-found exception when nothing matches, and
 * deletes the loaded entity.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteModelGenerationPartByIdCmd implements Command<Void> {

    /**
     * Final; the constructor stores any value, including null, and execute does the checking.
     */
    protected final String id;

    public DeleteModelGenerationPartByIdCmd(String id) {
        this.id = id;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // StringUtils.isEmpty covers null and the empty string alike.
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }

        ModelGenerationPartEntityManager modelGenerationPartEntityManager = CommandContextUtil.getModelGenerationPartEntityManager(commandContext);
        ModelGenerationPartEntity modelGenerationPart = modelGenerationPartEntityManager.findById(id);
        // A missing part raises FlowableObjectNotFoundException typed as ModelGenerationPart.
        if (modelGenerationPart == null)
            throw new FlowableObjectNotFoundException("Model generation part with id " + id + " does not exist", ModelGenerationPart.class);

        // The loaded entity, not the raw id, is handed to delete.
        modelGenerationPartEntityManager.delete(modelGenerationPart);
        return null;
    }
}
