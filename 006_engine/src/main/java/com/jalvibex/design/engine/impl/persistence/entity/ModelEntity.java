package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Writable model. The workspace id, key and tenant are taken from the workspace it is put in; tags
 * and the star flag are loaded on demand and report whether they were.
 */
public interface ModelEntity extends BaseModelEntity, Model {

    void setModelJsonNode(JsonNode modelJsonNode);

    void setThumbnail(byte[] thumbnail);

    void setVisibility(String visibility);

    void setLockedBy(String lockedBy);

    void setLockedAt(Date lockedAt);

    void setTemplate(boolean template);

    void setValidationStatus(String validationStatus);

    void setWorkspace(Workspace workspace);

    void setTags(Collection<ModelTag> tags);

    void setTagsFromTagRelations(List<ModelTagRelationEntity> tagRelations);

    boolean isTagsInitialized();

    void setStarred(boolean starred);

    boolean isStarInitialized();
}
