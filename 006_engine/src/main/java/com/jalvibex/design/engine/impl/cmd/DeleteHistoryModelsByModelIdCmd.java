/*
 * Removes the model history entries for a model id through a single call on the model history
 * entity manager, after rejecting a null or empty id. No existence check is made, so this command
 * throws nothing of its own when no history matches.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteHistoryModelsByModelIdCmd implements Command<Void> {

    protected final String modelId;

    public DeleteHistoryModelsByModelIdCmd(String modelId) {
        this.modelId = modelId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }
        // One bulk call covers all matching history rows.
        CommandContextUtil.getModelHistoryEntityManager(commandContext).deleteModelsByModelId(modelId);
        return null;
    }
}
