/*
 * Deletes identity links of one type between a single user or group and a model, using the scope
 * type "model". The static forUser and forGroup factories validate the principal and pass null for
 * the other side. execute checks the link type, resolves the model through the inherited
 * findPackageModel using the id handed to the superclass, and deletes by that model's id.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class RemoveIdentityLinkForModelCmd extends NeedsModelCmd implements Command<Void> {
    
    protected String userId;
    protected String groupId;
    protected String type;

    /**
     * The constructor is protected, so callers outside the package go through the factories, which
     * set exactly one of userId or groupId.
     */
    protected RemoveIdentityLinkForModelCmd(String userId, String groupId, String modelId, String type) {
        super(modelId);
        this.userId = userId;
        this.groupId = groupId;
        this.type = type;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // This repeats the factory check because code in the same package or a subclass can call
        // the constructor with both values null.
        if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("userId and groupId are both empty");
        }
        
        // The type is validated here, not in the factories.
        if (StringUtils.isEmpty(type)) {
            throw new FlowableIllegalArgumentException("type is empty");
        }
        
        // The model lookup runs only after all argument checks, so invalid input fails without any
        // database access.
        ModelEntity model = findPackageModel(commandContext);
        
        DesignEngineConfiguration designEngineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        DesignIdentityLinkEntityManager identityLinkEntityManager = designEngineConfiguration.getEntityManagers().getIdentityLinkEntityManager();
        // Links are matched by model id, the "model" scope type, the principal and the link type.
        identityLinkEntityManager.deleteScopeIdentityLink(model.getId(), "model", userId, groupId, type);
        
        return null;
    }

    public static RemoveIdentityLinkForModelCmd forUser(String userId, String modelId, String type) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }
        
        return new RemoveIdentityLinkForModelCmd(userId, null, modelId, type);
    }

    public static RemoveIdentityLinkForModelCmd forGroup(String groupId, String modelId, String type) {
        if (StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("groupId is empty");
        }
        
        return new RemoveIdentityLinkForModelCmd(null, groupId, modelId, type);
    }
}
