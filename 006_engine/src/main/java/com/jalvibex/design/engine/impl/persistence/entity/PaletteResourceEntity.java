/*
 * Joins Flowable's EngineResource and Entity contracts for palette resources and adds a setter for
 * the generated flag.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.api.repository.EngineResource;
import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface PaletteResourceEntity extends Entity, EngineResource {

    void setGenerated(boolean generated);

}
