package com.jalvibex.design.engine.api.event;

import com.jalvibex.design.engine.api.history.AppRevision;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.runtime.Model;

import org.flowable.common.engine.api.delegate.event.FlowableEvent;

/**
 * Describes that an app has been published.
 */
public interface AppPublishedEvent extends FlowableEvent {

    /**
     * The published app model, delivered together with its raw byte contents.
     */
    Model getAppModel();

    /**
     * Raw bytes of the published app, for the model returned by getAppModel().
     */
    byte[] getAppByteContents();

    /** The deployment URL of the published app. */
    String getDeploymentUrl();

    /** The local app revision. */
    @Deprecated
    AppRevision getAppRevision();
    
    /** The local package revision. */
    PackageRevision getPackageRevision();

}
