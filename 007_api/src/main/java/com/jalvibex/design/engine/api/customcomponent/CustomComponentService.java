/*
 * Entry point for custom component work. It hands out query, create and update builders for
 * projects and components, plus a bundle builder for uploaded resources. Its operations on bundle
 * resources are keyed by project and bundle hash, while its palette methods take an app key.
 */
package com.jalvibex.design.engine.api.customcomponent;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.palette.model.PaletteModel;

import java.io.InputStream;
import java.util.List;

public interface CustomComponentService {
    
    CustomComponentProjectQuery createCustomComponentProjectQuery();
    
    CustomComponentProjectBuilder createCustomComponentProjectBuilder();

    CustomComponentProjectUpdateBuilder createCustomComponentProjectUpdateBuilder(String id);
    
    CustomComponentQuery createCustomComponentQuery();

    CustomComponentBuilder createCustomComponentBuilder();
    
    CustomComponentUpdateBuilder createCustomComponentUpdateBuilder(String id);
    
    CustomComponentBundleBuilder createCustomComponentBundleBuilder();

    void copyBundleResourcesWithNewBundleHash(String projectId, String oldBundleHash, String newBundleHash);

    void deleteBundleResourcesForBundleHash(String projectId, String bundleHash);

    List<String> getCustomComponentResourceNames(String projectId);

    /**
     * A resource is addressed by project, bundle hash and name, but
     * getCustomComponentResourceNames takes only the project id.
     */
    InputStream getCustomComponentResourceAsStream(String projectId, String bundleHash, String resourceName);

    ArrayNode getCustomComponentPalette(String appKey);

    void enhancePaletteWithCustomComponents(PaletteModel paletteModel, String appKey);

    void deleteCustomComponentProject(String id);

    void deleteCustomComponent(String id);
}
