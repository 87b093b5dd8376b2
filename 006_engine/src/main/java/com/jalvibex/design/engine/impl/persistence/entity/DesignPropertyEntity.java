package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.Entity;

/**
 * Engine property such as the schema version. The name is the id.
 */
public interface DesignPropertyEntity extends Entity {

    String getName();

    void setName(String name);

    String getValue();

    void setValue(String value);
}
