/*
 * Retains a cached model tag whose name equals the "name" entry and whose tenant matches
 * "tenantId". A null or empty tenant on either side is treated as the same "no tenant" case.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class ModelTagByNameAndTenantIdMatcher extends CachedEntityMatcherAdapter<ModelTagEntity> {

    @Override
    public boolean isRetained(ModelTagEntity entity, Object parameter) {
        Map<String, Object> parameters = (Map<String, Object>) parameter;

        if (!entity.getName().equals(parameters.get("name"))) {
            return false;
        }

        String tenantIdParameter = (String) parameters.get("tenantId");
        // StringUtils.isEmpty covers both null and empty, so a tag with no tenant matches a
        // missing or empty tenant parameter.
        if (StringUtils.isEmpty(tenantIdParameter)) {
            return StringUtils.isEmpty(entity.getTenantId());

        } else {
            // Once a non-empty tenant parameter is given, the tag's tenant must equal it exactly.
            return tenantIdParameter.equals(entity.getTenantId());
        }
    }
}
