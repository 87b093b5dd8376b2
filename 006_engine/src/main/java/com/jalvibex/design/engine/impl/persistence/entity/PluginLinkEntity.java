/*
 * Describes a stored link from a plugin, given by key and id, to a scope given by id and type
 * within a tenant. A flag records whether the link uses a fixed version.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface PluginLinkEntity extends Entity {

    String getPluginKey();

    void setPluginKey(String pluginKey);

    String getPluginId();
    void setPluginId(String pluginId);

    String getScopeId();

    void setScopeId(String scopeId);

    String getScopeType();

    void setScopeType(String scopeType);

    String getTenantId();

    void setTenantId(String tenantId);

    boolean isUseFixVersion();

    void setUseFixVersion(boolean useFixVersion);

}
