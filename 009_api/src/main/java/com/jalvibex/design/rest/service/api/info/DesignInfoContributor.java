/*
 * Lets beans add named entries to the about-info response through a chainable builder.
 */
package com.jalvibex.design.rest.service.api.info;

import java.util.Map;

public interface DesignInfoContributor {

    void contribute(Builder builder);

    interface Builder {

        Builder withDetail(String key, Object value);

        Builder withDetails(Map<String, Object> details);
    }

}
