/*
 * Adds "tutorial" to the allowed features of every current-user response, without looking at the
 * principal.
 */
package com.jalvibex.design.rest.service.api.tutorial;

import com.jalvibex.design.rest.service.api.user.DesignCurrentUserEnhancer;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserResponse;

import java.security.Principal;

public class DesignTutorialCurrentUserEnhancer implements DesignCurrentUserEnhancer {

    @Override
    public void enhanceCurrentUser(DesignCurrentUserResponse currentUserResponse, Principal currentUser) {
        currentUserResponse.addAllowedFeature("tutorial");
    }
}
