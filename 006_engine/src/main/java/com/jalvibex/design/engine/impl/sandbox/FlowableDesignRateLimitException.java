/*
 * A rate-limit failure whose message adds the wait in words, without leading zero units. A
 * 90-second wait reads "..., next consumption possible in 1 minute 30 seconds". The wait is cut to
 * whole milliseconds.
 */
package com.jalvibex.design.engine.impl.sandbox;

import java.time.Duration;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.flowable.common.engine.api.FlowableException;

public class FlowableDesignRateLimitException extends FlowableException {

    public FlowableDesignRateLimitException(String message, Duration nextIn, Throwable cause) {
        super(message + ", next consumption possible in " + DurationFormatUtils.formatDurationWords(nextIn.toMillis(), true, false), cause);
    }

    public FlowableDesignRateLimitException(String message, Duration nextIn) {
        this(message, nextIn, null);
    }
}
