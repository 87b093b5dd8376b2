/*
 * Event of type APP_PUBLISHED that carries the app model, its byte contents, the deployment URL
 * and the package revision, all fixed at construction and returned unchanged by the getters.
 */
package com.jalvibex.design.engine.impl.event;

import com.jalvibex.design.engine.api.event.AppPublishedEvent;
import com.jalvibex.design.engine.api.event.DesignEventType;
import com.jalvibex.design.engine.api.history.AppRevision;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.runtime.Model;

import org.flowable.common.engine.impl.event.FlowableEventImpl;

public class AppPublishedEventImpl extends FlowableEventImpl implements AppPublishedEvent {
    
    protected final Model appModel;
    /**
     * The array is stored as passed in, so later changes the caller makes to it show through
     * getAppByteContents.
     */
    protected final byte[] appByteContents;
    protected final String deploymentUrl;
    protected final PackageRevision revision;
    
    public AppPublishedEventImpl(Model appModel, byte[] appByteContents, String deploymentUrl, PackageRevision revision) {
        super(DesignEventType.APP_PUBLISHED);
        this.appModel = appModel;
        this.appByteContents = appByteContents;
        this.deploymentUrl = deploymentUrl;
        this.revision = revision;
    }

    @Override
    public Model getAppModel() {
        return appModel;
    }
    
    @Override
    public byte[] getAppByteContents() {
        return appByteContents;
    }
    
    @Override
    public String getDeploymentUrl() {
        return deploymentUrl;
    }

    @Override
    @Deprecated
    public AppRevision getAppRevision() {
        // Serves the deprecated accessor from the same field as getPackageRevision. The cast
        // throws ClassCastException when the revision is not an AppRevision, and null passes
        // through as null.
        return (AppRevision) getPackageRevision();
    }
    
    @Override
    public PackageRevision getPackageRevision() {
        return revision;
    }

}
