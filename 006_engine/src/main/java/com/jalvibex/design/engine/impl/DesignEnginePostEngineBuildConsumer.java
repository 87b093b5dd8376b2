package com.jalvibex.design.engine.impl;

import com.jalvibex.design.engine.DesignEngine;

import java.util.function.Consumer;

import org.flowable.common.engine.api.engine.EngineLifecycleListener;

/**
 * Runs once an engine is built: tells every engine lifecycle listener of the configuration about
 * the new engine.
 */
public class DesignEnginePostEngineBuildConsumer implements Consumer<DesignEngine> {

    @Override
    public void accept(DesignEngine designEngine) {
        if (designEngine.getEngineConfiguration().getEngineLifecycleListeners() != null) {
            for (EngineLifecycleListener engineLifecycleListener : designEngine.getEngineConfiguration().getEngineLifecycleListeners()) {
                engineLifecycleListener.onEngineBuilt(designEngine);
            }
        }
    }
}
