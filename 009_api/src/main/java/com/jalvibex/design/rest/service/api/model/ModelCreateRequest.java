/*
 * Carries the JSON body for creating a model as a mutable bean, with each property in a protected
 * field behind a plain getter and setter so Jackson can bind the request and Swagger can describe
 * it. Nothing here validates or defaults values. The required and paired properties in the
 * annotations are only documented, so a missing value simply leaves its field null. Any checks,
 * such as the pairing of the related model key and type, happen in the code that receives the
 * bean.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel(value = "ModelCreateRequest", description = "Request for creating a new model")
public class ModelCreateRequest {

    /**
     * Marked required only in the API description; binding a body without a key still succeeds and
     * leaves this null.
     */
    @ApiModelProperty(value = "The key of the model", required = true)
    protected String key;

    @ApiModelProperty(value = "The type of the model", required = true)
    protected ModelType type;

    @ApiModelProperty("The name of the model")
    protected String name;
    
    @ApiModelProperty("The description of the model")
    protected String description;

    @ApiModelProperty("The category of the available palette definitions for models in this app")
    protected String paletteDefinitionCategory;

    @ApiModelProperty("The key of the palette definition for this model")
    protected String paletteDefinitionKey;
    
    /**
     * Kept as a plain string rather than an enum, so binding accepts any text and stores it as
     * sent, including values outside the three listed.
     */
    @ApiModelProperty(value = "The optional visibility of the model. If not set it will be created based on the type of the model", allowableValues = "public,private,internal")
    protected String visibility;
    
    /**
     * The setter keeps the caller's collection reference and the getter hands back that same
     * reference, so changes made through either are shared. The field stays null when no tags are
     * sent.
     */
    @ApiModelProperty("The tags that should be set on the model when creating it")
    protected Collection<String> tags;
 
    /**
     * Being a primitive boolean, this reads false when the property is absent, so an omitted flag
     * cannot be told apart from an explicit false.
     */
    @ApiModelProperty("Flag indicating that this model should be used as a model template")
    protected boolean useAsModelTemplate;
    
    @ApiModelProperty("The key of the model that should be used as a template when creating this model")
    protected String modelTemplateKey;
    
    /**
     * Holding a JsonNode lets one field take either an object node or a textual node without
     * fixing a Java type up front. Readers must check the node kind before treating it as text or
     * as an object.
     */
    @ApiModelProperty(value = "The content of the model that should be created. This should either be a string or an object", dataType = "object")
    protected JsonNode content; // This is a json object or a string based on the model type
    
    /**
     * The rule that this and relatedModelType go together is only documented. Either setter can be
     * called alone and leave the other field null.
     */
    @ApiModelProperty("The key of the model that the created model is related it. Mandatory if relatedModelType is set.")
    protected String relatedModelKey;
    
    @ApiModelProperty("The model type of the model that the created model is related it. Mandatory if relatedModelKey is set.")
    protected ModelType relatedModelType;

    /**
     * None of the accessors below default, copy or convert a value; each one just reads or writes
     * its field.
     */
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ModelType getType() {
        return type;
    }

    public void setType(ModelType type) {
        this.type = type;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPaletteDefinitionCategory() {
        return paletteDefinitionCategory;
    }

    public void setPaletteDefinitionCategory(String paletteDefinitionCategory) {
        this.paletteDefinitionCategory = paletteDefinitionCategory;
    }

    public String getPaletteDefinitionKey() {
        return paletteDefinitionKey;
    }

    public void setPaletteDefinitionKey(String paletteDefinitionKey) {
        this.paletteDefinitionKey = paletteDefinitionKey;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }

    public Collection<String> getTags() {
        return tags;
    }

    public void setTags(Collection<String> tags) {
        this.tags = tags;
    }

    public boolean isUseAsModelTemplate() {
        return useAsModelTemplate;
    }

    public void setUseAsModelTemplate(boolean useAsModelTemplate) {
        this.useAsModelTemplate = useAsModelTemplate;
    }

    public String getModelTemplateKey() {
        return modelTemplateKey;
    }

    public void setModelTemplateKey(String modelTemplateKey) {
        this.modelTemplateKey = modelTemplateKey;
    }

    public JsonNode getContent() {
        return content;
    }

    public void setContent(JsonNode content) {
        this.content = content;
    }

    public String getRelatedModelKey() {
        return relatedModelKey;
    }

    public void setRelatedModelKey(String relatedModelKey) {
        this.relatedModelKey = relatedModelKey;
    }

    public ModelType getRelatedModelType() {
        return relatedModelType;
    }

    public void setRelatedModelType(ModelType relatedModelType) {
        this.relatedModelType = relatedModelType;
    }
    
}
