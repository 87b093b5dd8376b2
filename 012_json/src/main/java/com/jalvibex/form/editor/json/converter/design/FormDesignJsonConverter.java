/*
 * Builds a runtime form model from an editor model by picking a stencil-specific converter for
 * every shape and letting it write into one shared output node. The converter registry is keyed by
 * stencil names and filled in the constructor; shapes with no matching entry use a default
 * component converter. A per-call context wraps the model conversion context and exposes the same
 * registry lookup, so container converters resolve their children through it and nesting recurses.
 */
package com.jalvibex.form.editor.json.converter.design;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.json.shape.Shape;
import com.jalvibex.editor.json.shape.ShapeProcessingContextImpl;
import com.jalvibex.json.common.service.ModelConversionContext;
import com.jalvibex.palette.model.Stencil;

import java.util.HashMap;
import java.util.Map;

public class FormDesignJsonConverter extends BaseFormJsonConverter {

    protected final ObjectMapper objectMapper;
    /**
     * Keyed by stencil behaviour type, stencil id or super id; several keys share converter
     * classes, such as the two button group kinds.
     */
    protected final Map<String, FormDesignStencilJsonConverter> convertersByType;
    protected FormDesignStencilJsonConverter defaultConverter;

    public FormDesignJsonConverter(ObjectMapper objectMapper) {
        // The mapper must be set before initDefaultConverters runs, because the tab, accordion,
        // wizard and master-detail converters receive it at construction.
        this.objectMapper = objectMapper;
        this.convertersByType = new HashMap<>();
        // Called from the constructor, so an overriding method runs before any subclass field
        // initializers.
        initDefaultConverters();
    }

    protected void initDefaultConverters() {
        this.defaultConverter = new BaseComponentStencilJsonConverter();
        this.convertersByType.put("XForm",
                                  new XFormStencilStencilJsonConverter());
        this.convertersByType.put("base-panel",
                                  new SlotPanelStencilJsonConverter());
        this.convertersByType.put("buttonGroup",
                                  new ButtonGroupStencilJsonConverter());
        this.convertersByType.put("outcomeButtonGroup",
                                  new ButtonGroupStencilJsonConverter());
        this.convertersByType.put("panel",
                                  new SubSlotStencilPanelJsonConverter());
        this.convertersByType.put("SlotPanel",
                                  new SlotPanelStencilJsonConverter());

        this.convertersByType.put("accordion",
                                  new TabOrAccordionStencilJsonConverter(objectMapper));
        this.convertersByType.put("tabs",
                                  new TabOrAccordionStencilJsonConverter(objectMapper));
        this.convertersByType.put("masterDetail",
                                  new MasterDetailStencilJsonConverter(objectMapper));
        this.convertersByType.put("wizard",
                                  new TabOrAccordionStencilJsonConverter(objectMapper));
    }


    /**
     * Every shape the processing context yields is converted into the same model node, in the
     * order the processing context yields them.
     */
    public ObjectNode convertToRuntimeModel(JsonNode modelNode,
                                            ModelConversionContext context) {
        ObjectNode model = objectMapper.createObjectNode();

        FormDesignJsonConverter.ShapeConversionContextImpl shapeContext = new FormDesignJsonConverter.ShapeConversionContextImpl(context);

        ShapeProcessingContextImpl processContext = new ShapeProcessingContextImpl(context.getPaletteModel(),
                                                                                   modelNode);
        processContext.shapes()
                      .forEach(shape -> findConverterForShape(shape).processShape(model,
                                                                                  shape,
                                                                                  shapeContext));
        return model;
    }

    /**
     * Lookup order is behaviour type, then stencil id, then super id, and the first hit wins. For
     * example, a stencil with id "SlotPanel" and no registered behaviour type maps to
     * SlotPanelStencilJsonConverter. Shapes without a stencil, or with no match, get the default
     * converter.
     */
    protected FormDesignStencilJsonConverter findConverterForShape(Shape shape) {
        Stencil stencil = shape.shapeStencil();
        if (stencil == null) {
            return defaultConverter;
        } else {
            FormDesignStencilJsonConverter converter = convertersByType.get(stencil.getBehaviourType());
            if (converter != null) {
                return converter;
            }
            converter = convertersByType.get(stencil.getId());
            if (converter != null) {
                return converter;
            }
            converter = convertersByType.get(stencil.getSuperId());
            if (converter != null) {
                return converter;
            }
        }

        return defaultConverter;
    }

    /**
     * An inner, non-static class, so findConverterForShape delegates to the enclosing converter's
     * registry, including any overridden lookup.
     */
    protected class ShapeConversionContextImpl implements FormDesignStencilJsonConverter.ShapeConversionContext {

        protected final ModelConversionContext modelContext;

        protected ShapeConversionContextImpl(ModelConversionContext modelContext) {
            this.modelContext = modelContext;
        }

        @Override
        public ModelConversionContext modelContext() {
            return modelContext;
        }

        @Override
        public FormDesignStencilJsonConverter findConverterForShape(Shape shape) {
            return FormDesignJsonConverter.this.findConverterForShape(shape);
        }
    }
}
