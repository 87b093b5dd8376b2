package com.jalvibex.design.engine.api.event;

import org.flowable.common.engine.api.delegate.event.FlowableEventType;

/**
 * Types of design events that the system supports.
 */
public enum DesignEventType implements FlowableEventType {

    /**
     * An app was published
     */
    APP_PUBLISHED,

    /**
     * The app revision was created
     */
    @Deprecated
    APP_REVISION_CREATED,
    
    /**
     * The package revision was created
     */
    PACKAGE_REVISION_CREATED;
}
