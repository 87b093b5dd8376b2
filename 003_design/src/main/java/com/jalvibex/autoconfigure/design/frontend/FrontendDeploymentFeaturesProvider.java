/*
 * Lets beans contribute boolean feature flags to the front-end configuration response.
 */
package com.jalvibex.autoconfigure.design.frontend;

import java.util.Map;

public interface FrontendDeploymentFeaturesProvider {

    Map<String, Boolean> getDeploymentFeatures();
}
