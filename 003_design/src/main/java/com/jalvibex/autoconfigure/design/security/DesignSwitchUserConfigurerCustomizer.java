/*
 * Callback that adjusts a switch-user configurer after its key, cookie and voter settings have
 * been applied.
 */
package com.jalvibex.autoconfigure.design.security;

import com.jalvibex.design.security.spring.web.authentication.switchuser.SwitchUserConfigurer;

public interface DesignSwitchUserConfigurerCustomizer {

    void customize(SwitchUserConfigurer<?> configurer);

}
