/*
 * Records a plugin service reference for a shape whose stencil extends ServiceRegistryTask and
 * came from a plugin palette. Each check returns early with nothing added: no stencil, another
 * super id, an empty source palette, a palette key not in the plugin form, or an empty service
 * key. The plugin key is cut from the palette key, and the service and operation keys are read
 * from stencil properties named after the stencil id.
 */
package com.jalvibex.design.engine.impl.reference.palette;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractor;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PluginServiceRegistryTaskPaletteShapeReferenceExtractor implements PaletteShapeReferenceExtractor
{
    /**
     * Group 1 is greedy, so "orders-bpmn-palette" gives "orders" and "a-b-cmmn-palette" gives
     * "a-b"; a key ending any other way does not match.
     */
    protected static final Pattern PLUGIN_PALETTE_KEY_PATTERN = Pattern.compile("^(.+)-(bpmn|cmmn)-palette$");

    @Override
    public void extractReferences(Shape shape, ModelReferenceExtractor.Context context)
    {
        Stencil stencil = shape.shapeStencil();
        if (stencil == null)
        {
            return;
        }

        if (!"ServiceRegistryTask".equals(stencil.getSuperId()))
        {
            return;
        }

        String sourcePalette = stencil.getSourcePalette();
        if (StringUtils.isEmpty(sourcePalette))
        {
            return;
        }

        Matcher pluginKeyMatcher = PLUGIN_PALETTE_KEY_PATTERN.matcher(sourcePalette);
        if (!pluginKeyMatcher.matches())
        {
            return;
        }
        String pluginKey = pluginKeyMatcher.group(1);

        Map<String, Property> stencilProperties = shape.shapeStencilProperties();
        String stencilId = stencil.getId();
        // For stencil id "x" this reads "x-service-key"; the operation key, read from
        // "x-operation-key", may be null and is still passed on.
        String serviceKey = getStencilPropertyValue(stencilId + "-service-key", stencilProperties);
        if (StringUtils.isEmpty(serviceKey))
        {
            return;
        }
        String operationKey = getStencilPropertyValue(stencilId + "-operation-key", stencilProperties);

        context.addPluginReference(pluginKey, ModelType.service.name(), serviceKey, operationKey);
    }

    protected String getStencilPropertyValue(String propertyId, Map<String, Property> stencilProperties)
    {
        Property property = stencilProperties.get(propertyId);
        return property != null ? property.getValue() : null;
    }
}
