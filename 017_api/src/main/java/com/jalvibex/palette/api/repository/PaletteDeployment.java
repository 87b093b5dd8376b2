/*
 * Deployment record that extends the common engine deployment with a link to a parent deployment.
 */
package com.jalvibex.palette.api.repository;

import org.flowable.common.engine.api.repository.EngineDeployment;

public interface PaletteDeployment extends EngineDeployment {

    /**
     * The same link is set through PaletteDeploymentBuilder.parentDeploymentId, changed by
     * changeDeploymentParentDeploymentId, and filtered by the deployment query.
     */
    String getParentDeploymentId();

}
