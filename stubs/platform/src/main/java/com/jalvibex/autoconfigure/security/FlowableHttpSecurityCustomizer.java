// Stands in for the runtime platform's FlowableHttpSecurityCustomizer.
package com.jalvibex.autoconfigure.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * Applies settings to an HttpSecurity before the application's own chain settings.
 */
public interface FlowableHttpSecurityCustomizer {

    void customize(HttpSecurity http) throws Exception;

}
