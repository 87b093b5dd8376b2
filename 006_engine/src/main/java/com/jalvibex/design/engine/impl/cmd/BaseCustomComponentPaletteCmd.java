package com.jalvibex.design.engine.impl.cmd;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseCustomComponentPaletteCmd {

    private final Logger LOGGER = LoggerFactory.getLogger(BaseCustomComponentPaletteCmd.class);

    /**
     * Builds the stencil in this order: fixed defaults, overrides from the metadata JSON,
     * inheritance from the super stencil, a fallback group, then the fixed properties. Moving a
     * step changes which value wins.
     */
    protected Stencil createCustomComponentStencil(CustomComponentProject customComponentProject,
            CustomComponent customComponent, PaletteModel paletteModel, ObjectMapper objectMapper) {

        Stencil customPaletteStencil = new Stencil();
        customPaletteStencil.setId(customComponent.getKey());
        customPaletteStencil.setType("node");
        // A default that a non-null superId in the metadata replaces.
        customPaletteStencil.setSuperId("Component");
        customPaletteStencil.setXmlTag("customComponent");
        customPaletteStencil.setIcon(customComponent.getIcon());
        customPaletteStencil.setComponentTag(customComponent.getKey());
        customPaletteStencil.setTitle(customComponent.getName());

        // Bad metadata is only logged, never rethrown. Anything applied before the failure stays;
        // for example, a superId read before a broken properties entry is kept.
        if (StringUtils.isNotEmpty(customComponent.getMetaData())) {
            try {
                JsonNode metaDataNode = objectMapper.readTree(customComponent.getMetaData());
                if (metaDataNode.has("superId") && !(metaDataNode.get("superId").isNull())) {
                    customPaletteStencil.setSuperId(metaDataNode.get("superId").asText());
                }

                if (metaDataNode.has("groups") && !(metaDataNode.get("groups").isNull())) {
                    JsonNode metaDataGroupArray = metaDataNode.get("groups");
                    for (JsonNode groupNode : metaDataGroupArray) {
                        // Null entries in the groups array are skipped.
                        if (!groupNode.isNull()) {
                            customPaletteStencil.addGroup(groupNode.asText());
                        }
                    }
                }

                if (metaDataNode.has("properties")) {
                    JsonNode propertyArray = metaDataNode.get("properties");
                    for (JsonNode propertyNode : propertyArray) {
                        String id = getJsonStringValue("id", propertyNode);
                        String name = getJsonStringValue("name", propertyNode);
                        String type = getJsonStringValue("type", propertyNode);
                        // A property missing any of id, name or type is dropped without notice.
                        if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(type)) {
                            Property property = new Property();
                            property.setId(id);
                            property.setTitle(name);
                            property.setType(type);
                            property.setPlaceholder(getJsonStringValue("placeholder", propertyNode));
                            property.setDescription(getJsonStringValue("description", propertyNode));
                            // An absent flag stays null, not false.
                            property.setReadOnly(getJsonBooleanValue("readOnly", propertyNode));
                            property.setVisible(getJsonBooleanValue("visible", propertyNode));
                            property.setRuntime(getJsonBooleanValue("runtime", propertyNode));
                            property.setCategory(getJsonStringValue("category", propertyNode));
                            property.setEditCategory(getJsonStringValue("editCategory", propertyNode));
                            property.setPath(getJsonStringValue("path", propertyNode));
                            property.setEnableConditionBuilder(getJsonBooleanValue("enableConditionBuilder", propertyNode));
                            customPaletteStencil.addProperty(property);
                        }
                    }
                }

            } catch (Exception e) {
                LOGGER.warn("Error reading component meta data " + customComponent.getMetaData());
            }
        }

        // superId is never empty unless the metadata set it to an empty string. If the palette has
        // no stencil with that id, nothing is inherited.
        if (StringUtils.isNotEmpty(customPaletteStencil.getSuperId())) {
            Stencil superStencil = paletteModel.getStencil(customPaletteStencil.getSuperId());
            if (superStencil != null) {
                if (superStencil.getGroups() != null) {
                    // Inherited groups are added after the metadata groups.
                    for (String group : superStencil.getGroups()) {
                        customPaletteStencil.addGroup(group);
                    }
                }
                
                if (superStencil.getProperties() != null) {
                    for (Property property : superStencil.getProperties()) {
                        // A metadata property with the same id overrides the inherited one.
                        if (customPaletteStencil.getProperty(property.getId()) == null) {
                            customPaletteStencil.addProperty(property);
                        }
                    }
                }

                // The behaviour type comes only from the super stencil, never from the metadata.
                if (superStencil.getBehaviourType() != null) {
                    customPaletteStencil.setBehaviourType(superStencil.getBehaviourType());
                }
            }
        }

        // "components" is used only when neither the metadata nor the super stencil gave a group.
        if (customPaletteStencil.getGroups() == null || customPaletteStencil.getGroups().isEmpty()) {
            customPaletteStencil.addGroup("components");
        }

        customPaletteStencil.addPropertyPackage("borderColor");
        customPaletteStencil.addPropertyPackage("commonInputAttributes");
        customPaletteStencil.addPropertyPackage("commonAttributes");

        // The fixed properties below are added without the getProperty check used for inherited
        // ones.
        Property sameDeploymentProperty = new Property();
        sameDeploymentProperty.setId("samedeployment");
        sameDeploymentProperty.setType("Boolean");
        sameDeploymentProperty.setCategory("commonDetails");
        sameDeploymentProperty.setEditCategory("details");
        // Stored as the text "true", not as a Boolean.
        sameDeploymentProperty.setValue("true");
        sameDeploymentProperty.setIndex(100);
        sameDeploymentProperty.setVisible(true);
        customPaletteStencil.addProperty(sameDeploymentProperty);

        // Hidden and indexed 999; it carries the project key into the palette.
        Property projectKeyProperty = new Property();
        projectKeyProperty.setId("project-key");
        projectKeyProperty.setType("SimpleText");
        projectKeyProperty.setCategory("commonDetails");
        projectKeyProperty.setEditCategory("details");
        projectKeyProperty.setValue(customComponentProject.getKey());
        projectKeyProperty.setIndex(999);
        projectKeyProperty.setVisible(false);
        customPaletteStencil.addProperty(projectKeyProperty);

        // Each bundle hash property is added only when its hash is non-empty.
        if (StringUtils.isNotEmpty(customComponentProject.getUploadedBundleHash())) {
            Property uploadedBundleHashProperty = new Property();
            uploadedBundleHashProperty.setId("uploaded-bundle-hash");
            uploadedBundleHashProperty.setType("SimpleText");
            uploadedBundleHashProperty.setCategory("commonDetails");
            uploadedBundleHashProperty.setEditCategory("details");
            uploadedBundleHashProperty.setValue(customComponentProject.getUploadedBundleHash());
            uploadedBundleHashProperty.setIndex(999);
            uploadedBundleHashProperty.setVisible(false);
            customPaletteStencil.addProperty(uploadedBundleHashProperty);
        }

        if (StringUtils.isNotEmpty(customComponentProject.getInstalledBundleHash())) {
            Property installedBundleHashProperty = new Property();
            installedBundleHashProperty.setId("installed-bundle-hash");
            installedBundleHashProperty.setType("SimpleText");
            installedBundleHashProperty.setCategory("commonDetails");
            installedBundleHashProperty.setEditCategory("details");
            installedBundleHashProperty.setValue(customComponentProject.getInstalledBundleHash());
            installedBundleHashProperty.setIndex(999);
            installedBundleHashProperty.setVisible(false);
            customPaletteStencil.addProperty(installedBundleHashProperty);
        }

        // Adding core form controls role to all components as the default one
        customPaletteStencil.addRole("core_form_controls");
        customPaletteStencil.addRole("controls_morph");

        return customPaletteStencil;
    }

    /**
     * Returns null for a missing key or a JSON null. Numbers and booleans come back as their text
     * form.
     */
    protected String getJsonStringValue(String propertyName, JsonNode node) {
        String value = null;
        if (node.has(propertyName)) {
            value = node.get(propertyName).asText(null);
        }
        return value;
    }
    
    /**
     * Returns null for a missing key but false for a JSON null or a value that cannot be read as a
     * boolean.
     */
    protected Boolean getJsonBooleanValue(String propertyName, JsonNode node) {
        Boolean value = null;
        if (node.has(propertyName)) {
            value = node.get(propertyName).asBoolean(false);
        }
        return value;
    }
}
