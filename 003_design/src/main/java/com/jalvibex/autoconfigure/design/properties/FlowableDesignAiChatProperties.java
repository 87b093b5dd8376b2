/*
 * Binds settings under flowable.design.ai.chat into four int limits with built-in defaults. Each
 * limit has a getter and setter pair, so Spring Boot can replace any default from configuration.
 * The class only stores values and applies no checks, so zero or negative numbers are kept as
 * given.
 */
package com.jalvibex.autoconfigure.design.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "flowable.design.ai.chat")
public class FlowableDesignAiChatProperties {

    /**
     * Defaults to 16. How many earlier messages this actually keeps is up to the code that reads
     * it.
     */
    protected int nrOfHistoricMessages = 16;

    protected int maxNrOfToolInvocations = 16;
    /**
     * Both cache sizes default to 128 and are plain ints, so any range check belongs to whatever
     * builds the caches.
     */
    protected int systemMessageCacheSize = 128;
    protected int nodeTypeCacheSize = 128;

    public int getNrOfHistoricMessages() {
        return nrOfHistoricMessages;
    }

    public void setNrOfHistoricMessages(int nrOfHistoricMessages) {
        this.nrOfHistoricMessages = nrOfHistoricMessages;
    }

    public int getMaxNrOfToolInvocations() {
        return maxNrOfToolInvocations;
    }

    public void setMaxNrOfToolInvocations(int maxNrOfToolInvocations) {
        this.maxNrOfToolInvocations = maxNrOfToolInvocations;
    }

    public int getSystemMessageCacheSize() {
        return systemMessageCacheSize;
    }

    public void setSystemMessageCacheSize(int systemMessageCacheSize) {
        this.systemMessageCacheSize = systemMessageCacheSize;
    }

    public int getNodeTypeCacheSize() {
        return nodeTypeCacheSize;
    }

    public void setNodeTypeCacheSize(int nodeTypeCacheSize) {
        this.nodeTypeCacheSize = nodeTypeCacheSize;
    }
}
