/*
 * Contract for turning a model's JSON content into Liquibase changelog text.
 */
package com.jalvibex.design.rest.service.api.model.service;

import com.fasterxml.jackson.databind.JsonNode;

public interface LiquibaseModelResourceService {

    String createLiquibaseContent(String workspaceId, String modelKey, JsonNode content);

}
