/*
 * Persists and queries palette deployments through named statements on the engine's SQL session,
 * and supplies the concrete deployment entity class for the shared base. The lookup by name pages
 * the result down to one row. Resource names are read as plain strings from the underlying MyBatis
 * session. Query objects feed both the list statement and the count statement.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.PaletteDeploymentDataManager;
import com.jalvibex.design.engine.impl.repository.PaletteDeploymentQueryImpl;
import com.jalvibex.palette.api.repository.PaletteDeployment;

import java.util.List;

public class MybatisPaletteDeploymentDataManager extends AbstractDesignDataManager<PaletteDeploymentEntity> implements PaletteDeploymentDataManager {

    public MybatisPaletteDeploymentDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends PaletteDeploymentEntity> getManagedEntityClass() {
        return PaletteDeploymentEntityImpl.class;
    }

    @Override
    public PaletteDeploymentEntity create() {
        return new PaletteDeploymentEntityImpl();
    }
    
    @Override
    public PaletteDeploymentEntity findLatestDeploymentByName(String deploymentName) {
        // Offset 0 and limit 1 keep only the first row, so "latest" is whatever the statement's
        // ordering puts first; a null or empty list gives null.
        List<?> list = getDbSqlSession().selectList("selectPaletteDeploymentsByName", deploymentName, 0, 1);
        if (list != null && !list.isEmpty()) {
            return (PaletteDeploymentEntity) list.get(0);
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getDeploymentResourceNames(String deploymentId) {
        // Calls the MyBatis session beneath the DbSqlSession directly, because the rows are plain
        // resource names and not entities.
        return getDbSqlSession().getSqlSession().selectList("selectPaletteResourceNamesByDeploymentId", deploymentId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<PaletteDeployment> findDeploymentsByQueryCriteria(PaletteDeploymentQueryImpl deploymentQuery) {
        return getDbSqlSession().selectList("selectPaletteDeploymentsByQueryCriteria", deploymentQuery);
    }

    @Override
    public long findDeploymentCountByQueryCriteria(PaletteDeploymentQueryImpl deploymentQuery) {
        // Unboxing the Long means the count statement must always return a value.
        return (Long) getDbSqlSession().selectOne("selectPaletteDeploymentCountByQueryCriteria", deploymentQuery);
    }

}
