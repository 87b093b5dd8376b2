/*
 * Adds setters for key, description, creation time and user, export bytes and the package model to
 * the read-only AppRevision, as a Flowable Entity.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.history.AppRevision;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Date;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface PackageRevisionEntity extends AppRevision, Entity {

    void setKey(String key);
    void setDescription(String description);
    void setCreated(Date created);
    void setCreatedBy(String userId);
    void setExportBytes(byte[] exportBytes);
    void setPackage(Model packageModel);
}
