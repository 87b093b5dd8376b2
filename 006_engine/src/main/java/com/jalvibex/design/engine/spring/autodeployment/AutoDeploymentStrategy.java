/*
 * Contract for choosing a strategy by deployment mode name and registering a set of resources with
 * an engine.
 */
package com.jalvibex.design.engine.spring.autodeployment;

import com.jalvibex.design.engine.DesignEngine;

import org.springframework.core.io.Resource;

public interface AutoDeploymentStrategy {

    boolean handlesMode(String deploymentMode);

    void registerDesignDefinitions(String deploymentNameHint, Resource[] resources, DesignEngine engine);
}
