/*
 * Describes one template: its identity, type, version timestamp, the content type shared by its
 * variations, the parameter definitions that distinguish variations, and the variations
 * themselves. Only non-null fields are serialized. The variations list is excluded from
 * serialization and is carried separately in the deployable form.
 */
package com.jalvibex.workmodel.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateModel {

    protected String name;
    protected String description;
    protected String key;
    protected String templateType;
    protected String versionTimestamp;
    protected String variationContentType;
    /**
     * Stays null until the first definition is added, so callers check for null as well as
     * emptiness.
     */
    protected List<VariationDefinition> variationDefinitions;

    /**
     * Starts as an empty list so the converter can add to it directly; because it is ignored by
     * Jackson, serializing a TemplateModel never includes variations.
     */
    @JsonIgnore
    protected List<TemplateVariationModel> variations = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String getVersionTimestamp() {
        return versionTimestamp;
    }

    public void setVersionTimestamp(String versionTimestamp) {
        this.versionTimestamp = versionTimestamp;
    }

    public String getVariationContentType() {
        return variationContentType;
    }

    public void setVariationContentType(String variationContentType) {
        this.variationContentType = variationContentType;
    }

    public List<TemplateVariationModel> getVariations() {
        return variations;
    }

    public void setVariations(List<TemplateVariationModel> variations) {
        this.variations = variations;
    }

    public List<VariationDefinition> getVariationDefinitions() {
        return variationDefinitions;
    }

    public void setVariationDefinitions(List<VariationDefinition> variationDefinitions) {
        this.variationDefinitions = variationDefinitions;
    }

    /**
     * Creates the list lazily on first use; definitions keep insertion order, which fixes the part
     * order of every variation key.
     */
    public void addVariationDefinition(VariationDefinition variationDefinition) {
        if (variationDefinitions == null) {
            variationDefinitions = new ArrayList<>();
        }
        variationDefinitions.add(variationDefinition);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
