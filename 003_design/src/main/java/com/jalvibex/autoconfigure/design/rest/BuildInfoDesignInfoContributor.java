/*
 * Loads build metadata once from META-INF/flowable-design-build-info.properties on the classpath
 * and publishes it under the "flowableBuild" key of the design info. The constructor reads the
 * file as UTF-8 and reduces it to number, version and commit entries. A missing or unreadable file
 * fails construction with an UncheckedIOException.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.jalvibex.design.rest.service.api.info.DesignInfoContributor;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.Assert;

public class BuildInfoDesignInfoContributor implements DesignInfoContributor {
    
    private static final String SCOPE = "flowableBuild";
    
    protected final Map<String, Object> buildProperties;

    public BuildInfoDesignInfoContributor() {
        try {
            buildProperties = processEntries(PropertiesLoaderUtils.loadProperties(new EncodedResource(
                    new ClassPathResource("META-INF/flowable-design-build-info.properties"), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to load build info properties", e);
        }
    }

    @Override
    public void contribute(Builder builder) {
        // A fresh copy is handed out on every call, so a consumer that changes the map cannot
        // alter the cached properties.
        builder.withDetail(SCOPE, new LinkedHashMap<>(buildProperties));
    }

    protected static Map<String, Object> processEntries(Properties properties) {
        Map<String, Object> buildProperties = new LinkedHashMap<>();
        
        String buildNumber = properties.getProperty("build.number");
        // Number and version must be non-blank, or Assert throws IllegalArgumentException during
        // construction. The commit id is optional and is stored even when it is null.
        Assert.hasText(buildNumber, "invalid build number");
        buildProperties.put("number", buildNumber);

        String buildVersion = properties.getProperty("build.version");
        Assert.hasText(buildVersion, "invalid build version");
        buildProperties.put("version", buildVersion);

        String gitCommitId = properties.getProperty("git.commit.id");
        buildProperties.put("commit", gitCommitId);
        
        return buildProperties;
    }
}
