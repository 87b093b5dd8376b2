/*
 * Package importer for ".plugin" files of the plugin package type; it adds no package-specific
 * reshaping beyond the common steps.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.PackageType;

public class PluginScopedModelImporter extends PackageScopedModelImporter {

    public PluginScopedModelImporter() {
        super(PackageType.plugin, ".plugin");
    }

    @Override
    protected void importPackageSpecificData(ObjectNode contentNode) {
        // Nothing to do
    }
}
