/*
 * Cache matcher that retains a privilege mapping belonging either to the given user or to any of
 * the given groups. It reads "userId" and "groups" from a map parameter.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher;

import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntity;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcherAdapter;

public class PrivilegeMappingByUserOrGroupsMatcher extends CachedEntityMatcherAdapter<DesignPrivilegeMappingEntity> {
    
    @Override
    public boolean isRetained(DesignPrivilegeMappingEntity entity, Object param) {
        Map<String, Object> parameters = (Map<String, Object>) param;
        Object userId = parameters.get("userId");
        // A null user id skips the user check, so a groups-only parameter never matches mappings
        // that merely lack a user id.
        if (userId != null && Objects.equals(entity.getUserId(), userId)) {
            return true;
        }

        Collection<String> groups = (Collection<String>) parameters.get("groups");
        // A null or empty group collection adds no matches, and the method falls through to false.
        if (groups != null && !groups.isEmpty() && groups.contains(entity.getGroupId())) {
            return true;
        }

        return false;
    }
    
}
