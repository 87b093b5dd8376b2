/*
 * Contract through which resource parsers read the resource being parsed and report what they
 * find: the plugin model, and stencils per model type. Content gives bytes or JSON and lets a
 * parser set the resource's type and reference.
 */
package com.jalvibex.design.engine.impl.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.palette.model.Stencil;

public interface PluginParseContext {
    
    Content getContent();
    
    void setPluginModel(PluginModel pluginModel);
    
    void addStencil(ModelType modelType,Stencil stencil);

    interface Content {
        
        JsonNode asJson();
        
        byte[] asByteArray();

        String getResourceName();

        void setType(String type);
        
        void setReference(String reference);
        
    }
    
}
