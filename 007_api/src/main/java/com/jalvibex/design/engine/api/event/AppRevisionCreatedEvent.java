package com.jalvibex.design.engine.api.event;

import com.jalvibex.design.engine.api.history.AppRevision;
import com.jalvibex.design.engine.api.runtime.Model;

import org.flowable.common.engine.api.delegate.event.FlowableEvent;

/**
 * Describes that a new app revision has been created.
 */
@Deprecated
public interface AppRevisionCreatedEvent extends FlowableEvent {

    /**
     * The app model for which the revision from getRevision() was created.
     */
    Model getAppModel();

    AppRevision getRevision();

}
