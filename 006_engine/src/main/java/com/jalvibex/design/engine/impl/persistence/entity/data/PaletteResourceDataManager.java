/*
 * Declares storage operations for PaletteResourceEntity, all keyed by deployment id, on top of
 * Flowable's DataManager. Callers can list a deployment's resources, find one by resource name, or
 * delete them all.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntity;

import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.data.DataManager;

public interface PaletteResourceDataManager extends DataManager<PaletteResourceEntity>{

    void deleteResourcesByDeploymentId(String deploymentId);

    PaletteResourceEntity findResourceByDeploymentIdAndResourceName(String deploymentId, String resourceName);

    List<PaletteResourceEntity> findResourcesByDeploymentId(String deploymentId);

}
