package com.jalvibex.design.engine.api.runtime;

import java.util.List;

/**
 * Exposes query methods for querying the {@link AppPublishConfiguration} instances.
 */
public interface AppPublishConfigurationQuery {

    /**
     * Returns every defined configuration, since this query has no filters.
     */
    List<AppPublishConfiguration> list();
}
