/*
 * Deletes a custom component by id once it has been confirmed to exist. An empty id is rejected as
 * an illegal argument, and an unknown id as not found.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteCustomComponentCmd implements Command<Void> {

    protected String id;

    public DeleteCustomComponentCmd(String id) {
        this.id = id;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }

        CustomComponentEntityManager customComponentEntityManager = CommandContextUtil.getCustomComponentEntityManager(commandContext);
        // The component is loaded only to prove it exists, so an unknown id fails before any
        // delete is attempted.
        CustomComponent customComponent = customComponentEntityManager.findById(id);
        if (customComponent == null) {
            throw new FlowableObjectNotFoundException("custom component with id " + id + " not found", CustomComponent.class);
        }

        // The delete is issued by id rather than with the loaded object.
        customComponentEntityManager.delete(id);
        return null;
    }
}
