package com.jalvibex.design.engine.api.event;

import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.runtime.Model;

import org.flowable.common.engine.api.delegate.event.FlowableEvent;

/**
 * Describes that a new package revision has been created.
 * 
 */
public interface PackageRevisionCreatedEvent extends FlowableEvent {

    /**
     * The package model for which the revision from getRevision() was created.
     */
    Model getPackageModel();

    PackageRevision getRevision();

}
