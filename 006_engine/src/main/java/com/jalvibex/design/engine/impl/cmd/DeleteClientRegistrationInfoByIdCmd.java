/*
 * Deletes one client registration info by id. An empty id is rejected as an illegal argument. An
 * id with no stored entry is rejected as not found, so callers can tell a missing entry from a
 * successful delete.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.management.DesignClientRegistrationInfo;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteClientRegistrationInfoByIdCmd implements Command<Void> {

    protected final String id;

    public DeleteClientRegistrationInfoByIdCmd(String id) {
        this.id = id;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        if (StringUtils.isEmpty(id)) {
            throw new FlowableIllegalArgumentException("id is empty");
        }

        DesignClientRegistrationInfoEntityManager clientRegistrationInfoEntityManager = CommandContextUtil.getDesignClientRegistrationInfoEntityManager(commandContext);
        // The lookup comes before the delete so that an unknown id fails with a not-found error.
        // The loaded entity, not the raw id, is then passed to the manager's delete.
        DesignClientRegistrationInfoEntity registrationInfo = clientRegistrationInfoEntityManager.findById(id);
        if (registrationInfo == null) {
            throw new FlowableObjectNotFoundException("Client registration info with id " + id + " does not exist", DesignClientRegistrationInfo.class);
        }
        
        clientRegistrationInfoEntityManager.delete(registrationInfo);

        return null;
    }

}
