/*
 * Enforces the design limits with Bucket4j token buckets obtained through a proxy manager, one
 * bucket per tenant and operation kind. Each check takes one token; when none is left, it throws a
 * FlowableDesignRateLimitException carrying the wait until refill. The limits come from the
 * configuration provider, which is called with the tenant id only when the proxy manager has no
 * state for that key yet.
 */
package com.jalvibex.design.engine.impl.sandbox.ratelimiter.bucket4j;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.sandbox.FlowableDesignRateLimitException;
import com.jalvibex.design.engine.impl.sandbox.ratelimiter.DesignRateLimiter;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.ConsumptionProbe;
import io.github.bucket4j.distributed.proxy.ProxyManager;

import java.time.Duration;
import java.util.function.Function;

public class DesignBucket4jRateLimiter implements DesignRateLimiter {

    protected final ProxyManager<String> proxyManager;
    protected final DesignBucketConfigurationProvider bucketConfigurationProvider;

    public DesignBucket4jRateLimiter(ProxyManager<String> proxyManager, DesignBucketConfigurationProvider bucketConfigurationProvider) {
        this.proxyManager = proxyManager;
        this.bucketConfigurationProvider = bucketConfigurationProvider;
    }

    @Override
    public void validateAiServicePreview(String tenantId) {
        Bucket bucket = getBucket("aiServicePreview", tenantId, bucketConfigurationProvider::createAiServicePreviewBucketConfiguration);
        // tryConsumeAndReturnRemaining is used rather than tryConsume because the probe also
        // reports the nanoseconds until the next token.
        ConsumptionProbe consumption = bucket.tryConsumeAndReturnRemaining(1);
        if (!consumption.isConsumed()) {
            throw new FlowableDesignRateLimitException("Cannot preview AI service",
                    Duration.ofNanos(consumption.getNanosToWaitForRefill()));
        }
    }

    @Override
    public void validateModelGeneration(Workspace workspace, Model model, String modelGenerationScopeType) {
        // The model plays no part; the limit depends only on the tenant and the scope type.
        validateModelGeneration(workspace, modelGenerationScopeType);
    }

    @Override
    public void validateModelGeneration(Workspace workspace, String modelGenerationScopeType) {
        String bucketName;
        Function<String, BucketConfiguration> configurationSupplier;
        try {
            // The scope string must match a ModelType constant name exactly. Package model types
            // share the package bucket, and every other known type uses the regular one.
            ModelType modelType = ModelType.valueOf(modelGenerationScopeType);
            if (PackageType.isPackageModel(modelType)) {
                bucketName = "generatePackageModel";
                configurationSupplier = bucketConfigurationProvider::createPackageModelGenerationBucketConfiguration;
            } else {
                bucketName = "generateModel";
                configurationSupplier = bucketConfigurationProvider::createModelGenerationBucketConfiguration;
            }
        } catch (IllegalArgumentException ex) {
            // Unknown scope types are limited like regular models
            bucketName = "generateModel";
            configurationSupplier = bucketConfigurationProvider::createModelGenerationBucketConfiguration;
        }

        // The bucket is per tenant, not per workspace: two workspaces of one tenant draw from the
        // same bucket.
        Bucket bucket = getBucket(bucketName, workspace.getTenantId(), configurationSupplier);
        ConsumptionProbe consumption = bucket.tryConsumeAndReturnRemaining(1);
        if (!consumption.isConsumed()) {
            throw new FlowableDesignRateLimitException("Cannot generate " + modelGenerationScopeType + " model",
                    Duration.ofNanos(consumption.getNanosToWaitForRefill()));
        }
    }

    protected Bucket getBucket(String bucketName, String tenantId, Function<String, BucketConfiguration> configurationSupplier) {
        // Tenant "acme" with "generateModel" gives the key "acme_generateModel". A null tenant
        // becomes "null_..." through string concatenation, so all such calls share one bucket.
        String bucketKey = tenantId + "_" + bucketName;
        return proxyManager.builder()
                .build(bucketKey, () -> configurationSupplier.apply(tenantId));
    }
}
