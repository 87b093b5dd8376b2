/*
 * Adds every FlowableEventListener bean to the Flowable event dispatcher when the Spring context
 * starts and removes them when it stops, through Spring's SmartLifecycle callbacks. Start and stop
 * both lock lifeCycleMonitor and check the running flag, so a repeated start or stop does nothing
 * and the two cannot interleave.
 */
package com.jalvibex.autoconfigure.design;

import org.flowable.common.engine.api.delegate.event.FlowableEventDispatcher;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.SmartLifecycle;

public class EventListenerRegistrar implements SmartLifecycle {

    protected final FlowableEventDispatcher flowableEventDispatcher;
    protected final ObjectProvider<FlowableEventListener> eventListeners;
    protected final Object lifeCycleMonitor = new Object();
    protected boolean running;

    public EventListenerRegistrar(FlowableEventDispatcher flowableEventDispatcher, ObjectProvider<FlowableEventListener> eventListeners) {
        this.flowableEventDispatcher = flowableEventDispatcher;
        this.eventListeners = eventListeners;
    }

    @Override
    public void start() {
        synchronized (lifeCycleMonitor) {
            if (!isRunning()) {
                // Listeners are resolved at start rather than at construction, and are added in
                // @Order order.
                eventListeners.orderedStream().forEach(flowableEventDispatcher::addEventListener);
                running = true;
            }
        }
    }

    @Override
    public void stop() {
        synchronized (lifeCycleMonitor) {
            if (isRunning()) {
                // The listener beans are looked up again here instead of reusing the set added in
                // start.
                eventListeners.orderedStream().forEach(flowableEventDispatcher::removeEventListener);
                running = false;
            }
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
