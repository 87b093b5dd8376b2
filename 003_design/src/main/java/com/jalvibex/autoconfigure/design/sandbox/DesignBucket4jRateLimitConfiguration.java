/*
 * When "flowable.design.sandbox.rate-limit.type" is "bucket4j" and bucket4j's `ProxyManager` is on
 * the classpath, installs a bucket4j rate limiter into the design engine configuration. The
 * limiter combines a proxy manager, which holds bucket state per key, with a provider that builds
 * bucket configurations. By default these are an in-memory local map manager and a
 * properties-backed provider, and either can be replaced by defining a bean of that type.
 */
package com.jalvibex.autoconfigure.design.sandbox;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.sandbox.ratelimiter.bucket4j.DesignBucket4jRateLimiter;
import com.jalvibex.design.engine.impl.sandbox.ratelimiter.bucket4j.DesignBucketConfigurationProvider;
import com.jalvibex.design.engine.impl.sandbox.ratelimiter.bucket4j.LocalMapProxyManager;

import io.github.bucket4j.distributed.proxy.ProxyManager;

import java.util.function.Consumer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@ConditionalOnClass(ProxyManager.class)
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "flowable.design.sandbox.rate-limit", name = "type", havingValue = "bucket4j")
public class DesignBucket4jRateLimitConfiguration {
    
    @Bean
    public Consumer<DesignEngineConfiguration> designRateLimitConfiguration(ProxyManager<String> proxyManager, DesignBucketConfigurationProvider bucketConfigurationProvider) {
        // The limiter is created when the engine configuration consumer runs, using whichever
        // proxy manager and provider beans won.
        return engineConfiguration -> engineConfiguration.setRateLimiter(new DesignBucket4jRateLimiter(proxyManager, bucketConfigurationProvider));
    }
    
    @Bean
    @ConditionalOnMissingBean
    public ProxyManager<String> designBucket4jProxyManager() {
        // Raw cast because `LocalMapProxyManager` is not typed to `ProxyManager<String>` here;
        // bucket state lives only in this JVM's memory.
        return (ProxyManager) new LocalMapProxyManager();
    }
    
    @Bean
    @ConditionalOnMissingBean
    public DesignBucketConfigurationProvider designBucketConfigurationProvider(DesignRateLimitProperties rateLimitProperties) {
        // Limits are read from the bound rate-limit properties each time a bucket configuration is
        // requested.
        return new PropertiesBackedDesignBucketConfigurationProvider(rateLimitProperties);
    }
    
}
