/*
 * Answers whether a security scope grants modeler or owner rights on a model within a workspace.
 * One modeler variant also takes a package model.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.security.api.DesignSecurityScope;

public interface ModelPermissionService {

    boolean hasModelerPermissions(Workspace workspace, Model packageModel, Model model, DesignSecurityScope scope);

    boolean hasModelerPermissions(Workspace workspace, Model model, DesignSecurityScope scope);

    boolean hasOwnerPermissions(Workspace workspace, Model model, DesignSecurityScope scope);

}
