/*
 * Plain field holder for a custom component row. Its getPersistentState map feeds the engine's
 * change detection, and its empty id prefix leaves generated ids bare. The component points to its
 * project only through the projectId string, and nothing in this class checks that key is unique
 * within that project.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Component of a custom component project.
 */
public class CustomComponentEntityImpl extends AbstractEntityNoRevision implements CustomComponentEntity {

    protected String key;
    protected String projectId;
    protected String name;
    protected String state;
    protected String xmlTag;
    protected String version;
    protected String superId;
    protected String icon;
    protected String description;
    protected Date createDate;
    protected String metaData;

    /**
     * Puts all eleven stored fields into a fresh map on each call. The engine compares the map
     * taken at load with the one taken at flush, and any differing value causes an update.
     * Example: load a component with state a, call setState(b), and the two maps differ only at
     * key state, so one update is written. A field left out of this map would not trigger an
     * update if it were the only one changed. createDate goes in by reference, so changing that
     * Date object in place also changes the load snapshot.
     */
    @Override
    public Object getPersistentState() {
        Map<String, Object> persistentState = new HashMap<>();
        persistentState.put("key", key);
        persistentState.put("projectId", projectId);
        persistentState.put("name", name);
        persistentState.put("state", state);
        persistentState.put("xmlTag", xmlTag);
        persistentState.put("version", version);
        persistentState.put("superId", superId);
        persistentState.put("icon", icon);
        persistentState.put("description", description);
        persistentState.put("createDate", createDate);
        persistentState.put("metaData", metaData);
        return persistentState;
    }

    /**
     * With an empty prefix, component ids carry no type marker, unlike model ids.
     */
    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getProjectId() {
        return projectId;
    }

    @Override
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getState() {
        return state;
    }

    @Override
    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String getXmlTag() {
        return xmlTag;
    }

    @Override
    public void setXmlTag(String xmlTag) {
        this.xmlTag = xmlTag;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getSuperId() {
        return superId;
    }

    @Override
    public void setSuperId(String superId) {
        this.superId = superId;
    }

    @Override
    public String getIcon() {
        return icon;
    }

    @Override
    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public Date getCreateDate() {
        return createDate;
    }

    @Override
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public String getMetaData() {
        return metaData;
    }

    @Override
    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }
}
