/*
 * Describes a stored plugin. It joins the Plugin API view with Flowable's Entity and HasRevision
 * contracts and adds setters for key, name, description, a version string, a PluginVersion object,
 * release and installation dates, and tenant.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.plugin.Plugin;

import java.util.Date;

import org.flowable.common.engine.impl.db.HasRevision;
import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface PluginEntity extends Entity, HasRevision, Plugin {

    void setKey(String key);

    void setName(String name);

    void setDescription(String description);

    void setVersion(String version);

    PluginVersion getPluginVersion();

    void setPluginVersion(PluginVersion pluginVersion);

    void setReleaseDate(Date releaseDate);

    void setInstallationDate(Date installationDate);

    void setTenantId(String tenantId);

}
