/*
 * Reads, deletes and retags palette definition rows through named statements on the engine's SQL
 * session, and builds new palette definition entities for the shared data-manager base. Each
 * finder packs its arguments into a parameter map whose keys must match the names the mapped
 * statement refers to, then casts the single or listed result to the entity type. The
 * key-and-version lookups fetch a list and check its size themselves, so a duplicated key and
 * version ends in an exception instead of a silent pick. Query objects built elsewhere are passed
 * straight to the criteria statements, both for the rows and for their count.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDefinitionEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDefinitionEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.PaletteDefinitionDataManager;
import com.jalvibex.design.engine.impl.repository.PaletteDefinitionQueryImpl;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableException;

/**
 * Bound to PaletteDefinitionEntityImpl both as the managed class and as the type create() returns,
 * so cached and newly created definitions share one concrete type.
 */
public class MybatisPaletteDefinitionDataManager extends AbstractDesignDataManager<PaletteDefinitionEntity>
        implements PaletteDefinitionDataManager {

    public MybatisPaletteDefinitionDataManager(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public Class<? extends PaletteDefinitionEntity> getManagedEntityClass() {
        return PaletteDefinitionEntityImpl.class;
    }

    @Override
    public PaletteDefinitionEntity create() {
        return new PaletteDefinitionEntityImpl();
    }

    @Override
    @SuppressWarnings("unchecked")
    public PaletteDefinitionEntity findLatestPaletteDefinitionByKey(String paletteDefinitionKey) {
        // The statement's own ordering decides which definition counts as latest; selectOne gives
        // null when no row matches, and more than one row makes MyBatis raise a too-many-results
        // error.
        return (PaletteDefinitionEntity) getDbSqlSession().selectOne("selectLatestPaletteDefinitionByKey", paletteDefinitionKey);
    }

    @Override
    @SuppressWarnings({"unchecked" })
    public PaletteDefinitionEntity findLatestPaletteDefinitionByKeyAndTenantId(String paletteDefinitionKey, String tenantId) {
        // The capacity of 2 matches the two entries put below, and the keys are the parameter
        // names the mapped statement reads.
        Map<String, Object> params = new HashMap<>(2);
        params.put("paletteDefinitionKey", paletteDefinitionKey);
        params.put("tenantId", tenantId);
        return (PaletteDefinitionEntity) getDbSqlSession().selectOne("selectLatestPaletteDefinitionByKeyAndTenantId", params);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void deletePaletteDefinitionsByDeploymentId(String deploymentId) {
        // Removes every definition row of the deployment in one statement rather than entity by
        // entity, and the class argument ties the operation to palette definition entities.
        getDbSqlSession().delete("deletePaletteDefinitionsByDeploymentId", deploymentId, PaletteDefinitionEntityImpl.class);
    }

    @Override
    public PaletteDefinitionEntity findPaletteDefinitionByDeploymentAndKey(String deploymentId, String paletteDefinitionKey) {
        // There is no tenant filter here; the tenant variant below adds tenantId to the same two
        // keys.
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("deploymentId", deploymentId);
        parameters.put("paletteDefinitionKey", paletteDefinitionKey);
        // If one deployment held two definitions with the same key, selectOne would fail rather
        // than pick one.
        return (PaletteDefinitionEntity) getDbSqlSession().selectOne("selectPaletteDefinitionByDeploymentAndKey", parameters);
    }

    @Override
    public PaletteDefinitionEntity findPaletteDefinitionByDeploymentAndKeyAndTenantId(String deploymentId, String paletteDefinitionKey, String tenantId) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("deploymentId", deploymentId);
        parameters.put("paletteDefinitionKey", paletteDefinitionKey);
        parameters.put("tenantId", tenantId);
        return (PaletteDefinitionEntity) getDbSqlSession().selectOne("selectPaletteDefinitionByDeploymentAndKeyAndTenantId", parameters);
    }

    @Override
    public PaletteDefinitionEntity findPaletteDefinitionByKeyAndVersion(String paletteDefinitionKey, Integer paletteDefinitionVersion) {
        // The keys go in a different order from the method's parameters, but only the key names
        // matter to the statement.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("paletteDefinitionVersion", paletteDefinitionVersion);
        params.put("paletteDefinitionKey", paletteDefinitionKey);

        @SuppressWarnings("unchecked")
        List<PaletteDefinitionEntity> paletteDefinitions = getDbSqlSession().selectList("selectPaletteDefinitionsByKeyAndVersion", params);
        // The list size decides the outcome: one row is returned, zero rows fall through to null,
        // and three rows throw "There are 3 palette definitions with key = 'k' and version = '2'."
        if (paletteDefinitions.size() == 1) {
            return paletteDefinitions.get(0);
        } else if (paletteDefinitions.size() > 1) {
            throw new FlowableException("There are " + paletteDefinitions.size() + " palette definitions with key = '" + paletteDefinitionKey
                    + "' and version = '" + paletteDefinitionVersion + "'.");
        }

        // Reached only when the statement returned no rows.
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public PaletteDefinitionEntity findPaletteDefinitionByKeyAndVersionAndTenantId(String paletteDefinitionKey, Integer paletteDefinitionVersion, String tenantId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("paletteDefinitionVersion", paletteDefinitionVersion);
        params.put("paletteDefinitionKey", paletteDefinitionKey);
        params.put("tenantId", tenantId);

        // Uses the same size rule as the tenant-free lookup, and the exception text names the key
        // and version but not the tenant id.
        List<PaletteDefinitionEntity> paletteDefinitions = getDbSqlSession().selectList("selectPaletteDefinitionsByKeyAndVersionAndTenantId", params);
        if (paletteDefinitions.size() == 1) {
            return paletteDefinitions.get(0);
        } else if (paletteDefinitions.size() > 1) {
            throw new FlowableException("There are " + paletteDefinitions.size() + " palette definitions with key = '" + paletteDefinitionKey
                    + "' and version = '" + paletteDefinitionVersion + "'.");
        }

        return null;
    }

    @Override
    public void updatePaletteDefinitionTenantIdForDeployment(String deploymentId, String newTenantId) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("deploymentId", deploymentId);
        params.put("tenantId", newTenantId);
        // Rewrites tenantId on every definition row of the deployment in a single statement,
        // without loading any entity.
        getDbSqlSession().directUpdate("updatePaletteDefinitionTenantIdForDeploymentId", params);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PaletteDefinition> findPaletteDefinitionsByQueryCriteria(PaletteDefinitionQueryImpl paletteDefinitionQuery) {
        return getDbSqlSession().selectList("selectPaletteDefinitionsByQueryCriteria", paletteDefinitionQuery);
    }

    @Override
    public long findPaletteDefinitionCountByQueryCriteria(PaletteDefinitionQueryImpl paletteDefinitionQuery) {
        // The result is unboxed from Long, so the count statement must return a number for every
        // query it is given.
        return (Long) getDbSqlSession().selectOne("selectPaletteDefinitionCountByQueryCriteria", paletteDefinitionQuery);
    }

    @Override
    public List<String> getPaletteDefinitionCategories() {
        @SuppressWarnings("unchecked")
        List<String> paletteDefinitionCategories = getDbSqlSession().selectList("selectPaletteDefinitionCategories");
        return paletteDefinitionCategories;
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<String> getPaletteDefinitionCategories(String tenantId, String fallbackTenantId) {
        Map<String, Object> parameters = new HashMap<>();
        // Both tenant ids are handed to the statement, and the mapped SQL decides how
        // fallbackTenantId combines with tenantId.
        parameters.put("tenantId", tenantId);
        parameters.put("fallbackTenantId", fallbackTenantId);
        return getDbSqlSession().selectList("selectPaletteDefinitionCategoriesByTenant", parameters);
    }
}
