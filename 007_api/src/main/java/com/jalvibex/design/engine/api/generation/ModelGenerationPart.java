/*
 * One piece of a model generation, linked to its parent through the generation id. It holds user
 * and system prompts, the response, the generated model content, and a part reference and count.
 */
package com.jalvibex.design.engine.api.generation;

import java.util.Date;

public interface ModelGenerationPart {

    String getId();

    String getModelGenerationId();

    String getName();

    void setName(String name);

    String getKey();

    String getUserPrompt();

    String getSystemPrompt();

    String getStatus();

    String getType();

    String getReferenceScopeKey();

    String getReferenceScopeType();

    String getResponse();

    String getModelContent();

    String getPartReference();

    Integer getPartCount();

    Date getCreated();

    Date getLastUpdated();

}
