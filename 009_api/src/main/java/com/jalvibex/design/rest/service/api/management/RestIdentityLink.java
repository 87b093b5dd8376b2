/*
 * REST view of an identity link. It is either built from an engine DesignIdentityLink by the
 * static create method or filled in through its setters.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.DesignIdentityLink;

/**
 * A workspace identity link: exactly one of user and group is set.
 */
public class RestIdentityLink {

    protected String user;
    protected String group;
    protected String type;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Copies userId, groupId and type one to one with no checks, so whatever combination the
     * source holds is passed through as is. A null argument throws a NullPointerException on the
     * first getter call.
     */
    public static RestIdentityLink create(DesignIdentityLink identityLink) {
        RestIdentityLink restLink = new RestIdentityLink();
        restLink.setUser(identityLink.getUserId());
        restLink.setGroup(identityLink.getGroupId());
        restLink.setType(identityLink.getType());
        return restLink;
    }
}
