/*
 * Looks up design privilege mappings for a user, a group or a user together with a set of groups,
 * and removes a user's mappings in bulk. The single lookups build a two-key map and call getEntity
 * with a single-result matcher. The combined lookup calls getList with a list matcher. Its
 * parameter map holds the raw group collection and, when there are any groups, the same groups
 * split into chunks. Deletion by user is a bulkDelete with its own matcher.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data.impl;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.AbstractDesignDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignPrivilegeMappingDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PrivilegeMappingByGroupAndPrivilegeMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PrivilegeMappingByUserAndPrivilegeMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PrivilegeMappingByUserMatcher;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.cachematcher.PrivilegeMappingByUserOrGroupsMatcher;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.impl.db.SingleCachedEntityMatcher;
import org.flowable.common.engine.impl.persistence.cache.CachedEntityMatcher;
import org.flowable.common.engine.impl.util.CollectionUtil;

public class MybatisDesignPrivilegeMappingDataManager extends AbstractDesignDataManager<DesignPrivilegeMappingEntity> implements DesignPrivilegeMappingDataManager {

    /**
     * The two single-result matchers go with the two getEntity lookups; the two list matchers go
     * with the combined lookup and the user delete.
     */
    protected SingleCachedEntityMatcher<DesignPrivilegeMappingEntity> privilegeMappingByUserAndPrivilege = new PrivilegeMappingByUserAndPrivilegeMatcher();
    protected SingleCachedEntityMatcher<DesignPrivilegeMappingEntity> privilegeMappingByGroupAndPrivilege = new PrivilegeMappingByGroupAndPrivilegeMatcher();
    protected CachedEntityMatcher<DesignPrivilegeMappingEntity> privilegeMappingByUser = new PrivilegeMappingByUserMatcher();
    protected CachedEntityMatcher<DesignPrivilegeMappingEntity> privilegeMappingByUserOrGroups = new PrivilegeMappingByUserOrGroupsMatcher();

    public MybatisDesignPrivilegeMappingDataManager(DesignEngineConfiguration design) {
        super(design);
    }

    @Override
    public Class<? extends DesignPrivilegeMappingEntity> getManagedEntityClass() {
        return DesignPrivilegeMappingEntityImpl.class;
    }

    @Override
    public DesignPrivilegeMappingEntity create() {
        return new DesignPrivilegeMappingEntityImpl();
    }

    @Override
    public DesignPrivilegeMappingEntity findByUserAndPrivilege(String userId, String privilege) {
        // The keys userId and privilege are the names the select statement and the matcher read.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("userId", userId);
        parameters.put("privilege", privilege);
        // The trailing true is passed to getEntity; findPrivilegeMappingsForUserOrGroups uses the
        // three-argument getList form with no flag.
        return getEntity("selectDesignPrivilegeMappingByUserAndPrivilege", parameters, privilegeMappingByUserAndPrivilege, true);
    }

    @Override
    public DesignPrivilegeMappingEntity findByGroupAndPrivilege(String groupId, String privilege) {
        Map<String, String> parameters = new HashMap<>();
        // Uses groupId in place of userId, paired with the group matcher.
        parameters.put("groupId", groupId);
        parameters.put("privilege", privilege);
        return getEntity("selectDesignPrivilegeMappingByGroupAndPrivilege", parameters,  privilegeMappingByGroupAndPrivilege, true);
    }

    @Override
    public List<DesignPrivilegeMappingEntity> findPrivilegeMappingsForUserOrGroups(String userId, Collection<String> groups) {
        // The map is typed Object because it holds both a string and collections; both userId and
        // groups are always set, even when null.
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("userId", userId);
        parameters.put("groups", groups);
        
        // With null or empty groups, no safeGroups entry is added, so the statement sees only
        // userId and the raw groups; for 2500 groups, partition with a size of 1000 gives three
        // lists of 1000, 1000 and 500.
        if (groups != null && !groups.isEmpty()) {
            // split the groups into chunks so the IN clause stays within database limits
            parameters.put("safeGroups", CollectionUtil.partition(groups, 1000));
        }
        
        // The same map goes to the statement and to the user-or-groups matcher, so both see
        // userId, groups and, when present, safeGroups.
        return getList("selectDesignPrivilegeMappingsByUserOrGroups", parameters, privilegeMappingByUserOrGroups);
    }

    @Override
    public void deletePrivilegeMappingsByUserId(String userId) {
        // Deletes through the user matcher, which is separate from the user-or-groups matcher used
        // in the lookup.
        bulkDelete("deleteDesignPrivilegeMappingsByUserId", privilegeMappingByUser, userId);
    }
}
