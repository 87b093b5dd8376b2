/*
 * Duplicates every custom component resource that a project stores under one bundle hash, creating
 * new rows under another hash in the same project. Each copy takes the source's name and bytes,
 * and the source rows stay in place.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class CopyBundleResourcesWithNewBundleHashCmd implements Command<Void> {

    protected String projectId;
    protected String existingBundleHash;
    protected String newBundleHash;

    public CopyBundleResourcesWithNewBundleHashCmd(String projectId, String existingBundleHash, String newBundleHash) {
        this.projectId = projectId;
        this.existingBundleHash = existingBundleHash;
        this.newBundleHash = newBundleHash;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        CustomComponentResourceEntityManager customComponentResourceEntityManager = CommandContextUtil.getCustomComponentResourceEntityManager(commandContext);
        // No argument is checked, so the three values reach the query and the new rows exactly as
        // given. An empty result makes the command a no-op.
        List<CustomComponentResourceEntity> customComponentResources =
                customComponentResourceEntityManager.findResourcesByProjectIdAndBundleHash(projectId, existingBundleHash);

        for (CustomComponentResourceEntity customComponentResourceEntity : customComponentResources) {
            // Each copy is a fresh entity from the manager, so it gets its own identity. Only
            // project, hash, name and bytes are carried over from the source resource.
            CustomComponentResourceEntity newCustomComponent = customComponentResourceEntityManager.create();
            newCustomComponent.setProjectId(projectId);
            newCustomComponent.setBundleHash(newBundleHash);
            newCustomComponent.setName(customComponentResourceEntity.getName());
            newCustomComponent.setBytes(customComponentResourceEntity.getBytes());
            customComponentResourceEntityManager.insert(newCustomComponent);
        }

        return null;
    }
}
