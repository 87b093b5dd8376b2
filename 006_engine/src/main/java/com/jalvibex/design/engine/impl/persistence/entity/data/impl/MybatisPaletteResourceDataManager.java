/*
 * Creates palette resource entities and reads or deletes them by deployment through named
 * statements on the engine's SQL session. A single resource is addressed by its deployment id
 * together with its resource name. The list and delete operations cover every resource of one
 * deployment.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.PaletteResourceDataManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MybatisPaletteResourceDataManager extends AbstractDesignDataManager<PaletteResourceEntity> implements PaletteResourceDataManager {

    public MybatisPaletteResourceDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends PaletteResourceEntity> getManagedEntityClass() {
        return PaletteResourceEntityImpl.class;
    }

    @Override
    public PaletteResourceEntity create() {
        return new PaletteResourceEntityImpl();
    }

    @Override
    public void deleteResourcesByDeploymentId(String deploymentId) {
        // One statement removes all resources of the deployment, and the class argument ties the
        // delete to palette resource entities.
        getDbSqlSession().delete("deletePaletteResourcesByDeploymentId", deploymentId, PaletteResourceEntityImpl.class);
    }

    @Override
    public PaletteResourceEntity findResourceByDeploymentIdAndResourceName(String deploymentId, String resourceName) {
        // The statement needs both keys, and two resources with the same name in one deployment
        // would make selectOne fail.
        Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("deploymentId", deploymentId);
        params.put("resourceName", resourceName);
        return (PaletteResourceEntity) getDbSqlSession().selectOne("selectPaletteResourceByDeploymentIdAndResourceName", params);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PaletteResourceEntity> findResourcesByDeploymentId(String deploymentId) {
        // A deployment without resources gives an empty list from MyBatis rather than null.
        return getDbSqlSession().selectList("selectPaletteResourcesByDeploymentId", deploymentId);
    }

}
