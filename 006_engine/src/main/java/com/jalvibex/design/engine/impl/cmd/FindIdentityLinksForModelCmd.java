/*
 * Resolves a model through the inherited lookup and returns the identity links stored under that
 * model's id with the scope type "model". The links come back in a new ArrayList.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.management.DesignIdentityLink;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.ArrayList;
import java.util.List;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Lists the user and group links of a model. An unknown model is not-found.
 */
public class FindIdentityLinksForModelCmd extends NeedsModelCmd implements Command<List<DesignIdentityLink>> {

    public FindIdentityLinksForModelCmd(String modelId) {
        super(modelId);
    }

    @Override
    public List<DesignIdentityLink> execute(CommandContext commandContext) {
        ModelEntity model = findModel(commandContext);
        // The scope id is the entity's own id, not the constructor argument, so findModel has to
        // run first. The ArrayList copy gives callers a list of their own to modify.
        return new ArrayList<>(CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers().getIdentityLinkEntityManager()
                .findIdentityLinksByScopeIdAndScopeType(model.getId(), "model"));
    }
}
