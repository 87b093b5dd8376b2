/*
 * Gives group REST resources a helper that copies a group's name, key, tenant id and type into a
 * GroupResponse; the group must be non-null.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignGroup;

public class BaseDesignGroupResource {

    protected GroupResponse mapGroupToGroupResponse(DesignGroup group) {
        GroupResponse response = new GroupResponse();
        response.setName(group.getName());
        response.setKey(group.getKey());
        response.setTenantId(group.getTenantId());
        response.setType(group.getType());
        return response;
    }
}
