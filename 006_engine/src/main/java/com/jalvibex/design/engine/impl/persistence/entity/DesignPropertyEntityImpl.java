/*
 * Entity for an engine property whose changes Flowable tracks by value alone and whose id
 * accessors are routed to the name field.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.AbstractEntityNoRevision;

/**
 * Engine property row. The name doubles as the id, so lookups by id look up by name.
 */
public class DesignPropertyEntityImpl extends AbstractEntityNoRevision implements DesignPropertyEntity {

    protected String name;
    protected String value;

    @Override
    public Object getPersistentState() {
        // Only the value is returned as state, so Flowable sees an update just when the value
        // changes. The name cannot change without the id changing with it.
        return value;
    }

    @Override
    public String getIdPrefix() {
        return "";
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public void setId(String id) {
        // Setting the id replaces the name: after setId(x), getName() returns x.
        this.name = id;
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
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }
}
