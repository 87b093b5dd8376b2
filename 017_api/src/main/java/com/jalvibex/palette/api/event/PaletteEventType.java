/*
 * Event types that the palette engine publishes through the common Flowable event system; its only
 * constant marks a palette deployment.
 */
package com.jalvibex.palette.api.event;

import org.flowable.common.engine.api.delegate.event.FlowableEventType;

public enum PaletteEventType implements FlowableEventType {

    PALETTES_DEPLOYED,
    ;

}
