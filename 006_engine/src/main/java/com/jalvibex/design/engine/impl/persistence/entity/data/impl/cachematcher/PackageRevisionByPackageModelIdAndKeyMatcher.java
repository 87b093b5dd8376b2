/*
 * Matches a cached package revision for a single-result lookup when its app id equals the
 * "packageModelId" entry and its key equals the "revisionKey" entry.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntity;

import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;

public class PackageRevisionByPackageModelIdAndKeyMatcher implements SingleCachedEntityMatcher<PackageRevisionEntity> {

    @Override
    public boolean isRetained(PackageRevisionEntity entity, Object parameter) {
        Map<String, String> parameterMap = (Map<String, String>) parameter;

        // The map's package model id is compared with the entity's app id. A mismatch returns
        // before the revision key is read.
        if (!Objects.equals(entity.getAppId(), parameterMap.get("packageModelId"))) {
            return false;
        }

        return Objects.equals(entity.getKey(), parameterMap.get("revisionKey"));
    }
}
