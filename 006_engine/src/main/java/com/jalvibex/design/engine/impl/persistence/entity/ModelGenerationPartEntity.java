/*
 * Defines the writable side of one part of a model generation. It adds setters for the parent
 * generation id, key, name, user and system prompts, status, type, reference scope, response,
 * model content, part reference, count and timestamps to the read-only part view.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.generation.ModelGenerationPart;

import java.util.Date;

import org.flowable.common.engine.impl.db.HasRevision;
import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface ModelGenerationPartEntity extends Entity, HasRevision, ModelGenerationPart {

    void setModelGenerationId(String modelGenerationId);

    void setKey(String key);

    @Override
    void setName(String name);

    /**
     * Both prompt setters take a parameter named prompt. Which one is set depends only on the
     * method called.
     */
    void setUserPrompt(String prompt);

    void setSystemPrompt(String prompt);

    void setStatus(String status);

    void setType(String type);

    void setReferenceScopeKey(String referenceScopeKey);

    void setReferenceScopeType(String referenceScopeType);

    void setResponse(String response);

    void setModelContent(String modelContent);

    void setPartReference(String partReference);

    /**
     * An Integer rather than an int, so a part can carry no count at all.
     */
    void setPartCount(Integer partCount);

    void setCreated(Date created);

    void setLastUpdated(Date lastUpdated);
}
