/*
 * Builds bucket4j configurations for the three rate-limited design operations, using the limit
 * lists from `DesignRateLimitProperties`. Each listed limit becomes one interval-refilled
 * bandwidth in the bucket.
 */
package com.jalvibex.autoconfigure.design.sandbox;

import com.jalvibex.design.engine.impl.sandbox.ratelimiter.bucket4j.DesignBucketConfigurationProvider;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.ConfigurationBuilder;

import java.util.Collection;

public class PropertiesBackedDesignBucketConfigurationProvider implements DesignBucketConfigurationProvider {
    
    protected final DesignRateLimitProperties rateLimitProperties;
    
    public PropertiesBackedDesignBucketConfigurationProvider(DesignRateLimitProperties rateLimitProperties) {
        this.rateLimitProperties = rateLimitProperties;
    }

    @Override
    public BucketConfiguration createAiServicePreviewBucketConfiguration(String tenantId) {
        // AI preview bucket built from the `aiPreviewService` limits.
        return withLimits(rateLimitProperties.getAiPreviewService());
    }

    @Override
    public BucketConfiguration createPackageModelGenerationBucketConfiguration(String tenantId) {
        // Package generation bucket built from the `packageGeneration` limits.
        return withLimits(rateLimitProperties.getPackageGeneration());
    }

    @Override
    public BucketConfiguration createModelGenerationBucketConfiguration(String tenantId) {
        // Model generation bucket built from the `modelGeneration` limits.
        return withLimits(rateLimitProperties.getModelGeneration());
    }
    
    /**
     * Adds one bandwidth per limit, and a request must pass all of them. For example, capacity 10
     * with duration "1m" allows 10 calls, then all 10 tokens return at once when the minute ends.
     * A null list adds no limits, and bucket4j refuses to build a configuration without any, so
     * each operation that is rate-limited needs at least one entry.
     */
    protected BucketConfiguration withLimits(Collection<DesignRateLimitProperties.Limit> limits) {
        ConfigurationBuilder builder = BucketConfiguration.builder();
        
        if (limits != null) {
            for (DesignRateLimitProperties.Limit limit : limits) {
                long capacity = limit.getCapacity();
                builder.addLimit(Bandwidth.builder()
                        .capacity(capacity)
                        .refillIntervally(capacity, limit.getDuration())
                        .build());
            }
        }
        return builder.build();
    }
    
}
