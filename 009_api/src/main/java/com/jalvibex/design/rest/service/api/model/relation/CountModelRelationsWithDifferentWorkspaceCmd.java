/*
 * Counts the model relations of a workspace that cross to another workspace, using its shared
 * workspace as the other side. The shared workspace comes from the design engine configuration's
 * shared-workspace provider. Without one the command returns 0 and runs no query; otherwise a
 * named count statement gets both ids.
 */
package com.jalvibex.design.rest.service.api.model.relation;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.db.DbSqlSession;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class CountModelRelationsWithDifferentWorkspaceCmd implements Command<Long> {
    
    protected final String workspaceId;
    
    public CountModelRelationsWithDifferentWorkspaceCmd(String workspaceId) {
        this.workspaceId = workspaceId;
    }
    
    @Override
    public Long execute(CommandContext commandContext) {
        // The id is needed both to find the shared workspace and as a query parameter, so a null
        // or empty id is rejected first.
        if (StringUtils.isEmpty(workspaceId)) {
            throw new FlowableIllegalArgumentException("workspaceId is empty");
        }
        
        // First, get the shared workspace of this workspace
        Workspace sharedWorkspace = CommandContextUtil.getDesignEngineConfiguration(commandContext)
                .getSharedWorkspaceProvider().findSharedWorkspaceForWorkspaceId(workspaceId);
        
        // If we don't have a shared workspace, we can't possibly have any relations with a different one
        if (sharedWorkspace == null) {
            return 0L;
        }
        
        // The keys must match the parameter names of the countModelRelationsWithDifferentWorkspace
        // statement.
        Map<String, Object> params = new HashMap<>();
        params.put("workspaceId", workspaceId);
        params.put("sharedWorkspaceId", sharedWorkspace.getId());
        
        // The result is cast to Long, so the statement must yield a Long; any other numeric type
        // would throw ClassCastException here.
        return (Long) commandContext.getSession(DbSqlSession.class)
                .selectOne("countModelRelationsWithDifferentWorkspace", params);
    }
}
