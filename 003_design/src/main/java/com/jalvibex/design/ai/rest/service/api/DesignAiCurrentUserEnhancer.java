// Stand-in: the AI chat and model-generation part is not in this tree; this type holds only what
// RestAiAutoConfiguration and DesignAiRestConfiguration construct and call, and does no AI work.
package com.jalvibex.design.ai.rest.service.api;

import com.jalvibex.design.rest.service.api.user.DesignCurrentUserEnhancer;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserResponse;

import java.security.Principal;

/**
 * Adds the "ai" feature to every current-user response, whatever the principal.
 */
public class DesignAiCurrentUserEnhancer implements DesignCurrentUserEnhancer {

    @Override
    public void enhanceCurrentUser(DesignCurrentUserResponse currentUserResponse, Principal currentUser) {
        currentUserResponse.addAllowedFeature("ai");
    }
}
