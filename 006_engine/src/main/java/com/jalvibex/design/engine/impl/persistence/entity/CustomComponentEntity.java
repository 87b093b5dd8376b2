/*
 * Adds setters for the custom component fields to CustomComponent and makes the type a Flowable
 * Entity, so the engine can insert, update and delete it.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.customcomponent.CustomComponent;

import java.util.Date;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Writable custom component, unique by key within its project.
 */
public interface CustomComponentEntity extends Entity, CustomComponent {

    void setKey(String key);

    void setProjectId(String projectId);

    void setName(String name);

    void setState(String state);

    void setXmlTag(String xmlTag);

    /**
     * Version is a String here, not a number.
     */
    void setVersion(String version);

    void setSuperId(String superId);

    void setIcon(String icon);

    void setDescription(String description);

    void setCreateDate(Date createDate);

    void setMetaData(String metaData);
}
