/*
 * A stored generation request tied to a workspace and a package by both id and key, carrying
 * prompt, generation type, scope type, status, tenant and timestamps. Only the name has a setter.
 */
package com.jalvibex.design.engine.api.generation;

import com.jalvibex.design.engine.api.PackageType;

import java.util.Date;

public interface ModelGeneration {
    
    String getId();
    
    String getWorkspaceId();
    
    String getWorkspaceKey();
    
    String getPackageId();
    
    String getPackageKey();

    PackageType getPackageType();

    String getName();

    void setName(String name);
    
    String getPrompt();
    
    String getGenerationType();
    
    String getScopeType();
    
    String getStatus();
    
    Date getCreated();
    
    Date getLastUpdated();
    
    String getTenantId();

}
