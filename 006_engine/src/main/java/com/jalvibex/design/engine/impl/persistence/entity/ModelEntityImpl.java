/*
 * Holds a model's editor content, thumbnail, visibility, lock owner and lock time, template flag
 * and validation status on top of the base model fields, and builds the state Flowable compares to
 * decide on updates. The content is a JsonNode, turned into text both for reading and for change
 * detection. Tags and the star flag are filled only when loaded and are not part of the persistent
 * state. The workspace setter copies the id, key and tenant from a workspace object.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.api.management.Workspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Model with its editor content as JSON. Liquibase models hold XML, kept as a text node. Tags and
 * the star flag stay null until they are loaded.
 */
public class ModelEntityImpl extends BaseModelEntityImpl implements ModelEntity {

    protected JsonNode modelJsonNode;
    protected byte[] thumbnail;
    protected String visibility;
    protected String lockedBy;
    protected Date lockedAt;
    protected boolean template;
    protected String validationStatus;
    /**
     * Null until loaded. An empty collection means the tags were loaded and there are none.
     */
    protected Collection<ModelTag> tags;
    /**
     * Boxed so that null can mean not loaded, which is different from false.
     */
    protected Boolean starred;

    @Override
    public Object getPersistentState() {
        // Tags, the star flag, the workspace key and the tenant are not in this map, so changing
        // only those never makes the model dirty.
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("name", name);
        persistentState.put("key", key);
        persistentState.put("description", description);
        persistentState.put("lastUpdated", lastUpdated);
        persistentState.put("lastUpdatedBy", lastUpdatedBy);
        persistentState.put("version", version);
        persistentState.put("paletteDefinitionCategory", paletteDefinitionCategory);
        persistentState.put("paletteDefinitionKey", paletteDefinitionKey);
        persistentState.put("comment", comment);
        persistentState.put("modelType", modelType);
        persistentState.put("modelSubType", modelSubType);
        persistentState.put("modelSvg", modelSvg);
        persistentState.put("workspaceId", workspaceId);
        // The content as text, so that a node changed in place is noticed too.
        persistentState.put("modelEditorJson", getModelEditorJson());
        persistentState.put("thumbnail", thumbnail);
        persistentState.put("visibility", visibility);
        persistentState.put("lockedBy", lockedBy);
        persistentState.put("lockedAt", lockedAt);
        persistentState.put("template", template);
        persistentState.put("validationStatus", validationStatus);
        return persistentState;
    }

    @Override
    public String getModelEditorJson() {
        if (modelJsonNode == null) {
            return null;
        }
        // A text node yields its raw string, so stored XML is not wrapped in JSON quotes or
        // escaped. Any other node is serialized as JSON; for example, an object node with field a
        // set to 1 becomes {"a":1}.
        return modelJsonNode.isTextual() ? modelJsonNode.asText() : modelJsonNode.toString();
    }

    @Override
    public JsonNode getModelJsonNode() {
        return modelJsonNode;
    }

    @Override
    public void setModelJsonNode(JsonNode modelJsonNode) {
        this.modelJsonNode = modelJsonNode;
    }

    @Override
    public byte[] getThumbnail() {
        return thumbnail;
    }

    @Override
    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String getVisibility() {
        return visibility;
    }

    @Override
    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    @Override
    public String getLockedBy() {
        return lockedBy;
    }

    @Override
    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    @Override
    public Date getLockedAt() {
        return lockedAt;
    }

    @Override
    public void setLockedAt(Date lockedAt) {
        this.lockedAt = lockedAt;
    }

    @Override
    public boolean isTemplate() {
        return template;
    }

    @Override
    public void setTemplate(boolean template) {
        this.template = template;
    }

    @Override
    public String getValidationStatus() {
        return validationStatus;
    }

    @Override
    public void setValidationStatus(String validationStatus) {
        this.validationStatus = validationStatus;
    }

    @Override
    public void setWorkspace(Workspace workspace) {
        // Only the three values are copied, not the workspace object, so later changes to the
        // workspace are not seen here. A null workspace throws a NullPointerException on this
        // line.
        this.workspaceId = workspace.getId();
        this.workspaceKey = workspace.getKey();
        this.tenantId = workspace.getTenantId();
    }

    @Override
    public Collection<ModelTag> getTags() {
        return tags;
    }

    @Override
    public void setTags(Collection<ModelTag> tags) {
        this.tags = tags;
    }

    @Override
    public void setTagsFromTagRelations(List<ModelTagRelationEntity> tagRelations) {
        // Each relation becomes a new tag entity holding only the relation's tag id and name, plus
        // the model's current tenant. Set the workspace or tenant before calling, or the tags get
        // whatever tenantId holds at that moment. An empty list still leaves tags non-null, so the
        // tags count as loaded.
        List<ModelTag> modelTags = new ArrayList<>(tagRelations.size());
        for (ModelTagRelationEntity tagRelation : tagRelations) {
            ModelTagEntityImpl modelTag = new ModelTagEntityImpl();
            modelTag.setId(tagRelation.getModelTagId());
            modelTag.setName(tagRelation.getModelTagName());
            modelTag.setTenantId(tenantId);
            modelTags.add(modelTag);
        }
        this.tags = modelTags;
    }

    @Override
    public boolean isTagsInitialized() {
        return tags != null;
    }

    @Override
    public boolean isStarred() {
        // A null flag reads as false; use isStarInitialized to tell "not loaded" from "not
        // starred".
        return Boolean.TRUE.equals(starred);
    }

    @Override
    public void setStarred(boolean starred) {
        // Autoboxing always stores a non-null value, so after any call the star counts as loaded.
        this.starred = starred;
    }

    @Override
    public boolean isStarInitialized() {
        return starred != null;
    }
}
