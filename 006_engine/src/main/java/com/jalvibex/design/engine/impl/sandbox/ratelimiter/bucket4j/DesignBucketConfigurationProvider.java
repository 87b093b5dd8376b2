package com.jalvibex.design.engine.impl.sandbox.ratelimiter.bucket4j;

import io.github.bucket4j.BucketConfiguration;

/**
 * Limits are supplied per tenant, and each method receives the tenant id as it was passed to the
 * limiter.
 */
public interface DesignBucketConfigurationProvider {

    BucketConfiguration createAiServicePreviewBucketConfiguration(String tenantId);

    BucketConfiguration createPackageModelGenerationBucketConfiguration(String tenantId);

    BucketConfiguration createModelGenerationBucketConfiguration(String tenantId);
}
