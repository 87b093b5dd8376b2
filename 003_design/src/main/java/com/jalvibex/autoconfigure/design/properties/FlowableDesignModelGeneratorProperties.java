/*
 * Spring Boot binds keys such as flowable.design.ai.model-generator.thread-config.core-pool-size
 * into the nested ThreadConfig. The field is final and has no setter, so the binder takes the
 * instance from the getter and sets its values in place.
 */
package com.jalvibex.autoconfigure.design.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Thread pool of the AI model generator under flowable.design.ai.model-generator.
 */
@ConfigurationProperties(prefix = "flowable.design.ai.model-generator")
public class FlowableDesignModelGeneratorProperties {

    @NestedConfigurationProperty
    private final ThreadConfig threadConfig = new ThreadConfig();

    public ThreadConfig getThreadConfig() {
        return threadConfig;
    }

    /**
     * Pool sizing defaults to 2 core threads, 10 maximum threads and 100 queued tasks. The setters
     * check nothing, so a core size above the maximum or a negative capacity is stored as
     * configured.
     */
    public static class ThreadConfig {

        private int corePoolSize = 2;
        private int maxPoolSize = 10;
        private int queueCapacity = 100;

        public int getCorePoolSize() {
            return corePoolSize;
        }

        public void setCorePoolSize(int corePoolSize) {
            this.corePoolSize = corePoolSize;
        }

        public int getMaxPoolSize() {
            return maxPoolSize;
        }

        public void setMaxPoolSize(int maxPoolSize) {
            this.maxPoolSize = maxPoolSize;
        }

        public int getQueueCapacity() {
            return queueCapacity;
        }

        public void setQueueCapacity(int queueCapacity) {
            this.queueCapacity = queueCapacity;
        }
    }
}
