/*
 * Deletes every custom component resource stored for a project under one bundle hash, one entity
 * at a time through the entity manager. No argument is checked, and an empty match deletes
 * nothing.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeleteBundleResourcesForBundleHashCmd implements Command<Void> {

    protected String projectId;
    protected String bundleHash;

    public DeleteBundleResourcesForBundleHashCmd(String projectId, String bundleHash) {
        this.projectId = projectId;
        this.bundleHash = bundleHash;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        CustomComponentResourceEntityManager customComponentResourceEntityManager = CommandContextUtil.getCustomComponentResourceEntityManager(commandContext);
        // The matching resources are fetched once before any deletion, so the loop works on that
        // fixed list.
        List<CustomComponentResourceEntity> customComponentResources =
                customComponentResourceEntityManager.findResourcesByProjectIdAndBundleHash(projectId,bundleHash);

        for (CustomComponentResourceEntity customComponentResourceEntity : customComponentResources) {
            // Each entity is deleted individually through the manager rather than in a bulk
            // statement.
            customComponentResourceEntityManager.delete(customComponentResourceEntity);
        }

        return null;
    }


}
