package com.jalvibex.palette.model;

import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Map;

/**
 * A named set of properties that stencils include by name. Properties are keyed by id, ignoring
 * case, so a second property with the same id replaces the first.
 */
public class PropertyPackage {

    protected String name;
    protected Map<String, Property> properties = new LinkedCaseInsensitiveMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Never null; a view backed by the package's map.
     */
    public Collection<Property> getProperties() {
        return properties.values();
    }

    public Property getProperty(String id) {
        return properties.get(id);
    }

    public void addProperty(Property property) {
        properties.put(property.getId(), property);
    }

    /**
     * Clears and refills the map; null leaves the package empty.
     */
    public void setProperties(Collection<Property> properties) {
        this.properties.clear();
        if (properties != null) {
            for (Property property : properties) {
                addProperty(property);
            }
        }
    }
}
