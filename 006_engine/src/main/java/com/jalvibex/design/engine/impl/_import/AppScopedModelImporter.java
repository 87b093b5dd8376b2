/*
 * Sets up the package-scoped importer for app packages with the ".app" suffix and renames the
 * content's "pageModels" field to "pages".
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.PackageType;

public class AppScopedModelImporter extends PackageScopedModelImporter {

    public AppScopedModelImporter() {
        super(PackageType.app, ".app");
    }

    @Override
    protected void importPackageSpecificData(ObjectNode contentNode) {
        // A missing or JSON-null pageModels field is dropped, and no pages field is written.
        JsonNode pages = contentNode.remove("pageModels");
        if (pages != null && !pages.isNull()) {
            contentNode.set("pages", pages);
        }
    }
}
