/*
 * Describes one variation of a template. It is linked to its template by key and selected by a
 * variation key that joins parameter values with "_", such as "en_us". Its content is either
 * inline text or a reference to a resource. Null fields are left out of the JSON.
 */
package com.jalvibex.workmodel.model;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class TemplateVariationModel {

    protected String templateDefinitionKey;
    /**
     * Null when the template defines no parameters or the variation declares none.
     */
    protected String variationKey;
    protected String variationContent;
    /**
     * File resources carry the "template-file:" prefix; a variation normally sets either this or
     * variationContent, not both.
     */
    protected String variationContentResource;

    public String getTemplateDefinitionKey() {
        return templateDefinitionKey;
    }

    public void setTemplateDefinitionKey(String templateDefinitionKey) {
        this.templateDefinitionKey = templateDefinitionKey;
    }

    public String getVariationKey() {
        return variationKey;
    }

    public void setVariationKey(String variationKey) {
        this.variationKey = variationKey;
    }

    public String getVariationContent() {
        return variationContent;
    }

    public void setVariationContent(String variationContent) {
        this.variationContent = variationContent;
    }

    public String getVariationContentResource() {
        return variationContentResource;
    }

    public void setVariationContentResource(String variationContentResource) {
        this.variationContentResource = variationContentResource;
    }

}
