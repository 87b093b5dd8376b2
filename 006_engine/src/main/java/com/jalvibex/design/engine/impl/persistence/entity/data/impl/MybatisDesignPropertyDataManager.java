/*
 * Reads and writes engine name/value properties through named MyBatis statements, creating
 * DesignPropertyEntityImpl instances. findAll loads every row with one parameterless statement.
 * directInsertProperty writes a property through the SQL session without building an entity.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignPropertyEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignPropertyEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignPropertyDataManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Engine properties, looked up by name.
 */
public class MybatisDesignPropertyDataManager extends AbstractDesignDataManager<DesignPropertyEntity> implements DesignPropertyDataManager {

    public MybatisDesignPropertyDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends DesignPropertyEntity> getManagedEntityClass() {
        return DesignPropertyEntityImpl.class;
    }

    @Override
    public DesignPropertyEntity create() {
        return new DesignPropertyEntityImpl();
    }

    @Override
    public List<DesignPropertyEntity> findAll() {
        // The statement takes no parameter, hence null, and returns all property rows.
        return getList("selectDesignProperties", null);
    }

    /**
     * Inserts the property right away instead of at the end of the command.
     */
    @Override
    public void directInsertProperty(String name, String value) {
        // Only a plain name/value map is built, so no entity object exists for this property and
        // none is put into the session's entity cache.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("name", name);
        parameters.put("value", value);
        // The SQL runs at this call, so an error such as a clashing row surfaces here rather than
        // when the command's changes are flushed.
        getDbSqlSession().directInsert("insertDesignPropertyWithMap", parameters);
    }
}
