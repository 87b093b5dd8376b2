package com.jalvibex.design.engine.impl.idm;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.idm.DesignGroupQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;

import java.util.Collection;
import java.util.Collections;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

/**
 * Users come from the design database, which holds no groups: users belong to no group and groups
 * cannot be queried. The LDAP and Microsoft Graph query services replace this one for groups.
 */
public class DesignIdentityQueryServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements DesignIdentityQueryService {

    public DesignIdentityQueryServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public DesignUserQuery createUserQuery() {
        return new DesignUserQueryImpl(commandExecutor);
    }

    @Override
    public DesignGroupQuery createGroupQuery() {
        throw new FlowableException("Groups are not stored in the design database; configure an LDAP or Microsoft Graph identity service to query groups");
    }

    @Override
    public Collection<String> findGroupsForUser(String userEmail) {
        return Collections.emptyList();
    }
}
