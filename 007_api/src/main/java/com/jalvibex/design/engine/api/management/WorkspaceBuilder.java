/*
 * Chained setters for a new workspace, ended by save().
 */
package com.jalvibex.design.engine.api.management;

import com.jalvibex.design.engine.api.PackageType;

public interface WorkspaceBuilder {

    WorkspaceBuilder name(String name);

    WorkspaceBuilder description(String description);

    /**
     * Visibility is set through publicSpace or privateSpace, with no free String argument.
     */
    WorkspaceBuilder publicSpace();

    WorkspaceBuilder privateSpace();

    WorkspaceBuilder allowedPackageType(PackageType allowedPackageType);

    Workspace save();

}
