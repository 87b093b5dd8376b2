/*
 * Shared base for the design engine's data managers. It keeps the engine configuration given at
 * construction and hands that configuration's id generator to Flowable's AbstractDataManager, so
 * entities created through any subclass get their ids from the engine.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.DesignEngineConfiguration;

import org.flowable.common.engine.impl.cfg.IdGenerator;
import org.flowable.common.engine.impl.db.AbstractDataManager;
import org.flowable.common.engine.impl.persistence.entity.Entity;

public abstract class AbstractDesignDataManager<EntityImpl extends Entity> extends AbstractDataManager<EntityImpl> {

    protected DesignEngineConfiguration engineConfiguration;
    
    public AbstractDesignDataManager(DesignEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }
    
    @Override
    protected IdGenerator getIdGenerator() {
        // The generator is read from the configuration on each call rather than cached, so
        // whatever generator the configuration holds at call time is the one used.
        return engineConfiguration.getIdGenerator();
    }
}
