/*
 * Declares undeployment of an app model using a named deployment configuration.
 */
package com.jalvibex.design.engine.impl.publish;

import com.jalvibex.design.engine.api.runtime.Model;

public interface AppUnDeployer {

    void undeployApp(Model model, String deploymentConfiguration);

}
