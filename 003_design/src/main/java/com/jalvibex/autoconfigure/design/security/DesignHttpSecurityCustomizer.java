/*
 * Callback for adding design-module rules to an HttpSecurity builder.
 */
package com.jalvibex.autoconfigure.design.security;

import org.springframework.security.config.annotation.web.builders.HttpSecurity;

public interface DesignHttpSecurityCustomizer {

    void customize(HttpSecurity http);

}
