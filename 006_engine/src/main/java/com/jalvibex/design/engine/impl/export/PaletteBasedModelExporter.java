/*
 * Base for exporters that need a model's palette definition: it resolves the palette for a model
 * and builds the conversion context that converters use during export.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.json.common.service.BaseModelConversionContext;
import com.jalvibex.palette.model.PaletteModel;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.service.CommonServiceImpl;

public abstract class PaletteBasedModelExporter extends CommonServiceImpl<DesignEngineConfiguration>
    implements ScopedModelExporter {

    public PaletteBasedModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    /**
     * Resolves the palette from the model through PaletteUtil; when none is found it throws a
     * not-found error naming the model type, key, workspace key and tenant.
     */
    protected PaletteModel getPaletteModel(JsonNode node, BaseModel model) {
        PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, configuration);
        if (paletteModel != null) {
            return paletteModel;
        } else {
            throw new FlowableObjectNotFoundException("There is no palette definition for " + model.getModelType() + " model "
                + model.getKey() + " in workspace " + model.getWorkspaceKey() + " in tenant "+model.getTenantId());
        }
    }
    
    protected BaseModelConversionContext createConversionContext(PaletteModel paletteModel, BaseModel model, Context exportContext) {
        // Referenced models are resolved through the export context's getModel, and the language
        // provider's primary and secondary codes are copied onto the context.
        BaseModelConversionContext context = new BaseModelConversionContext(paletteModel, model, exportContext::getModel);
        context.setPrimaryLanguageCode(configuration.getLanguageProvider().getPrimaryLanguageCode());
        context.setSecondaryLanguageCodes(configuration.getLanguageProvider().getSecondaryLanguageCodes());
        return context;

    }

}
