/*
 * Presents every configured deployment server as a read-only publish configuration. list() reads
 * the server map from the engine configuration on each call and wraps every map entry in a small
 * adapter that keeps the map key and forwards the other getters to the server info.
 */
package com.jalvibex.design.engine.impl.publish;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.AppPublishConfiguration;
import com.jalvibex.design.engine.api.runtime.AppPublishConfigurationQuery;
import com.jalvibex.design.engine.impl.deployment.DeploymentServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppPublishConfigurationQueryImpl implements AppPublishConfigurationQuery {

    protected final DesignEngineConfiguration configuration;

    public AppPublishConfigurationQueryImpl(DesignEngineConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public List<AppPublishConfiguration> list() {
        // An empty map gives an empty list. A null map would fail at size().
        Map<String, DeploymentServerInfo> deploymentServers = configuration.getDeploymentServers();

        // The list is sized to the map up front. Results follow the map's own iteration order and
        // are not sorted by getOrder().
        List<AppPublishConfiguration> results = new ArrayList<>(deploymentServers.size());
        for (Map.Entry<String, DeploymentServerInfo> entry : deploymentServers.entrySet()) {
            results.add(new AppPublishConfigurationImpl(entry.getKey(), entry.getValue()));
        }

        return results;
    }

    /**
     * Only the map key is held as a value. The other getters delegate to the DeploymentServerInfo
     * at call time rather than copying its values.
     */
    protected static class AppPublishConfigurationImpl implements AppPublishConfiguration {

        protected final String key;
        protected final DeploymentServerInfo info;

        protected AppPublishConfigurationImpl(String key, DeploymentServerInfo info) {
            this.key = key;
            this.info = info;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return info.getName();
        }

        @Override
        public int getOrder() {
            return info.getOrder();
        }

        @Override
        public String getDeploymentApiUrl() {
            return info.getDeploymentApiUrl();
        }

        @Override
        public String getUnDeploymentApiUrl() {
            return info.getUnDeploymentApiUrl();
        }
    }
}
