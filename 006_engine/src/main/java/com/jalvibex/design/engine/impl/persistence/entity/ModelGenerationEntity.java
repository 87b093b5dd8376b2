/*
 * Defines the writable side of a model generation: the generic entity contract, revision tracking
 * and the read-only ModelGeneration view, plus setters for the workspace, package model, name,
 * prompt, status, type, scope and timestamps.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.api.generation.ModelGeneration;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Date;

import org.flowable.common.engine.impl.db.HasRevision;
import org.flowable.common.engine.impl.persistence.entity.Entity;

public interface ModelGenerationEntity extends Entity, HasRevision, ModelGeneration {

    void setWorkspace(Workspace workspace);

    /**
     * Takes the package as a Model, the same kind of object that ModelEntityManagerImpl checks
     * with PackageType.
     */
    void setPackage(Model model);

    @Override
    void setName(String name);

    void setPrompt(String prompt);

    void setStatus(String status);

    void setGenerationType(String generationType);

    void setScopeType(String scopeType);

    void setCreated(Date created);

    void setLastUpdated(Date lastUpdated);
}
