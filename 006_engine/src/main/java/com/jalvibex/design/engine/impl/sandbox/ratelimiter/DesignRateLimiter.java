/*
 * Guards for rate-limited design operations: AI service previews per tenant, and model generation
 * per workspace and scope type.
 */
package com.jalvibex.design.engine.impl.sandbox.ratelimiter;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;

public interface DesignRateLimiter {

    void validateAiServicePreview(String tenantId);

    void validateModelGeneration(Workspace workspace, Model model, String modelGenerationScopeType);

    void validateModelGeneration(Workspace workspace, String modelGenerationScopeType);
}
