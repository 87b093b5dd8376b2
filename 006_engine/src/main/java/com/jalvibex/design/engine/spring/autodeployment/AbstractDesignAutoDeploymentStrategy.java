/*
 * Base for design engine auto-deployment strategies built on Flowable's common strategy; it adds
 * only the lock lookup, and subclasses supply the deployment mode and the actual deployment.
 */
package com.jalvibex.design.engine.spring.autodeployment;

import com.jalvibex.design.engine.DesignEngine;

import org.flowable.common.engine.api.lock.LockManager;
import org.flowable.common.spring.CommonAutoDeploymentProperties;
import org.flowable.common.spring.CommonAutoDeploymentStrategy;

public abstract class AbstractDesignAutoDeploymentStrategy extends CommonAutoDeploymentStrategy<DesignEngine> {

    public AbstractDesignAutoDeploymentStrategy() {
        super();
    }

    public AbstractDesignAutoDeploymentStrategy(CommonAutoDeploymentProperties deploymentProperties) {
        super(deploymentProperties);
    }

    @Override
    protected LockManager getLockManager(DesignEngine engine, String deploymentNameHint) {
        // The lock comes from the engine's own configuration, keyed by the deployment name hint.
        return engine.getEngineConfiguration().getLockManager(deploymentNameHint);
    }
}
