package com.jalvibex.design.engine.api.management;

import java.io.InputStream;
import java.util.Map;

/**
 * Sets up tenants based on input streams or classpath tenant configurations.
 */
public interface TenantSetupBuilder {

    TenantSetupBuilder addInputStream(String name, InputStream inputStream);

    TenantSetupBuilder addClasspathResource(String resource);

    TenantSetupBuilder defaultUserPassword(String defaultUserPassword);

    /**
     * Several streams and classpath resources can be added before setup runs. The results come
     * back as a map with one TenantSetup per String key.
     */
    Map<String, TenantSetup> setup();

}
