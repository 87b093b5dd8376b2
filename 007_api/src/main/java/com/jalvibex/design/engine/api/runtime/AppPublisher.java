package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;

/**
 * Builder to publish an app.
 */
public interface AppPublisher {

    AppPublisher appId(String appId);

    AppPublisher appKey(String appKey);

    AppPublisher workspaceKey(String workspaceKey);

    /**
     * The app's tenant. userTenantId is a separate value that goes with userId.
     */
    AppPublisher tenantId(String tenantId);

    AppPublisher userId(String userId);

    AppPublisher userTenantId(String userTenantId);

    /**
     * Distinct from newRevisionKey, which is the key of the new revision of the app.
     */
    AppPublisher revisionKey(String revisionKey);

    /**
     * @param newRevisionKey the key of the new revision of the app
     */
    AppPublisher newRevisionKey(String newRevisionKey);

    /**
     * @param newRevisionDescription the description of the new revision of the app
     */
    AppPublisher newRevisionDescription(String newRevisionDescription);

    /**
     * @param deploymentConfiguration the value of this field must match one of the keys coming from the list of beans of type {@link AppPublishConfiguration}
     */
    AppPublisher deploymentConfiguration(String deploymentConfiguration);
    
    /**
     * Specify the kind of models to include in the published app.
     */
    AppPublisher modelTypes(Collection<ModelType> modelTypes);

    /**
     * Packages the app into a Flowable archive and deploys it.
     */
    void publish();

}
