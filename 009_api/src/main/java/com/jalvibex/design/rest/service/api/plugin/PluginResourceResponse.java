/*
 * Mutable response bean describing one plugin resource: id, name, a reference string and the type
 * of that reference. All four are plain strings, null until set.
 */
package com.jalvibex.design.rest.service.api.plugin;

public class PluginResourceResponse {

    protected String id;
    protected String name;
    /**
     * The meaning of reference depends on referenceType, which this bean does not check.
     */
    protected String reference;
    protected String referenceType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public String getReferenceType() {
        return referenceType;
    }

    public void setReferenceType(String referenceType) {
        this.referenceType = referenceType;
    }
}
