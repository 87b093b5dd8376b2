/*
 * Binds "flowable.design.sandbox.rate-limit.*": a limiter type selector and, for three sandbox
 * operations, lists of limits. Each limit is a capacity paired with a duration.
 * `PropertiesBackedDesignBucketConfigurationProvider` turns one of these lists into a bucket
 * configuration.
 */
package com.jalvibex.autoconfigure.design.sandbox;

import java.time.Duration;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "flowable.design.sandbox.rate-limit")
public class DesignRateLimitProperties {

    /**
     * This can be :
     * <ul>
     *   <li><b>bucket4j</b> A simple rate limiting using bucket4j needs to be configured.</li>
     *   <li><b>none</b> No rate limiting needs to apply.</li>
     * </ul>
     * 
     * By default no rate limit is done.
     */
    private String type = "none";

    /**
     * Each entry becomes one bandwidth of the AI preview bucket; left null when the property is
     * not set.
     */
    private List<Limit> aiPreviewService;
    
    /**
     * Limits for the package generation bucket, in the same form.
     */
    private List<Limit> packageGeneration;

    /**
     * Limits for the model generation bucket, in the same form.
     */
    private List<Limit> modelGeneration;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public List<Limit> getAiPreviewService() {
        return aiPreviewService;
    }

    public void setAiPreviewService(List<Limit> aiPreviewService) {
        this.aiPreviewService = aiPreviewService;
    }

    public List<Limit> getPackageGeneration() {
        return packageGeneration;
    }

    public void setPackageGeneration(List<Limit> packageGeneration) {
        this.packageGeneration = packageGeneration;
    }

    public List<Limit> getModelGeneration() {
        return modelGeneration;
    }

    public void setModelGeneration(List<Limit> modelGeneration) {
        this.modelGeneration = modelGeneration;
    }

    /**
     * One bandwidth: `capacity` requests per `duration`.
     */
    public static class Limit {

        /**
         * Number of tokens in the bucket, which is also how many are restored at each refill.
         */
        private long capacity;
        /**
         * Refill period, bound from Spring duration strings such as "1m" or "30s".
         */
        private Duration duration;

        public long getCapacity() {
            return capacity;
        }

        public void setCapacity(long capacity) {
            this.capacity = capacity;
        }

        public Duration getDuration() {
            return duration;
        }

        public void setDuration(Duration duration) {
            this.duration = duration;
        }
    }
}
