/*
 * Creates user and group lookup queries that read identity data over HTTP from a remote IDM API.
 * Each factory takes the HTTP client, the object mapper and the IDM base URL from the engine
 * configuration and builds a query object on them. If no remote HTTP client is configured, both
 * methods throw instead of returning a query. The query objects call the remote service only when
 * a caller runs them.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.ModelingGroupQuery;
import com.jalvibex.design.engine.api.runtime.ModelingIdentityService;
import com.jalvibex.design.engine.api.runtime.ModelingUserQuery;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;
import org.flowable.http.common.api.client.FlowableHttpClient;

public class ModelingIdentityServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements ModelingIdentityService {

    public ModelingIdentityServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public ModelingUserQuery createModelingUserQuery(String modelId) {
        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();
        if (httpClient != null) {
            // The base URL is resolved on each call, so a change in the remote properties affects
            // queries created afterwards.
            return new RemoteModelingUserQuery(httpClient, configuration.getObjectMapper(), configuration.getRemoteWorkProperties().determineBaseIdmApiUrl());
        }

        // A missing client is reported as an engine exception rather than as a null query.
        throw new FlowableException("Cannot query modeling users, no remote HTTP client has been configured");
    }


    @Override
    public ModelingGroupQuery createModelingGroupQuery(String modelId) {
        FlowableHttpClient httpClient = configuration.getRemoteFlowableHttpClient();
        if (httpClient != null) {
            return new RemoteModelingGroupQuery(httpClient, configuration.getObjectMapper(), configuration.getRemoteWorkProperties().determineBaseIdmApiUrl());
        }

        throw new FlowableException("Cannot query modeling groups, no remote HTTP client has been configured");
    }
    
}
