package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * adds an identity link for model
 *
 */
public class AddIdentityLinkForModelCmd extends NeedsModelCmd implements Command<Void> {

    protected String userId;
    protected String groupId;
    protected String type;

    /**
     * Protected: callers go through forUser or forGroup, which set exactly one of userId and
     * groupId. execute only requires that at least one is set.
     */
    protected AddIdentityLinkForModelCmd(String userId, String groupId, String modelId, String type) {
        super(modelId);
        this.userId = userId;
        this.groupId = groupId;
        this.type = type;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The type is checked only when the command runs, so a command built with an empty type
        // fails at execution, not at construction.
        if (StringUtils.isEmpty(userId) && StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("userId and groupId are both empty");
        }
        if (StringUtils.isEmpty(type)) {
            throw new FlowableIllegalArgumentException("type is empty");
        }

        // The link is scoped to the id of the model found here.
        ModelEntity model = findPackageModel(commandContext);
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        DesignIdentityLinkEntityManager identityLinkEntityManager = engineConfiguration.getEntityManagers().getIdentityLinkEntityManager();

        // No existing link is looked up, so running the same command twice inserts two links.
        DesignIdentityLinkEntity link = identityLinkEntityManager.create();
        link.setUserId(userId);
        link.setGroupId(groupId);
        link.setScopeId(model.getId());
        // Scope type and scope id form a pair and must describe the same object.
        link.setScopeType("model");
        link.setType(type);

        identityLinkEntityManager.insert(link);

        return null;
    }

    public static AddIdentityLinkForModelCmd forUser(String userId, String modelId, String type) {
        if (StringUtils.isEmpty(userId)) {
            throw new FlowableIllegalArgumentException("userId is empty");
        }

        return new AddIdentityLinkForModelCmd(userId, null, modelId, type);
    }
    
    public static AddIdentityLinkForModelCmd forGroup(String groupId, String modelId, String type) {
        if (StringUtils.isEmpty(groupId)) {
            throw new FlowableIllegalArgumentException("groupId is empty");
        }

        return new AddIdentityLinkForModelCmd(null, groupId, modelId, type);
    }
}
