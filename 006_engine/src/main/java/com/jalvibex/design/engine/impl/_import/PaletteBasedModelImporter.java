/*
 * Base for importers that need the palette a model was built with. It looks the palette up in the
 * import's workspace through PaletteUtil. It then builds a JSON conversion context from a
 * PaletteModel, such as the one getPaletteModel returns, and sets the language codes from the
 * configured language provider.
 */
package com.jalvibex.design.engine.impl._import;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.json.common.service.BaseJsonConversionContext;
import com.jalvibex.palette.model.PaletteModel;

import org.flowable.common.engine.api.FlowableObjectNotFoundException;

public abstract class PaletteBasedModelImporter implements ScopedModelImporter {

    protected final DesignEngineConfiguration configuration;

    protected PaletteBasedModelImporter(DesignEngineConfiguration configuration) {
        this.configuration = configuration;
    }

    protected PaletteModel getPaletteModel(String paletteKey, ModelType modelType, String modelKey, Context importContext) {
        Workspace workspace = importContext.getWorkspace();
        PaletteModel paletteModel = PaletteUtil.getPaletteModel(paletteKey,
                modelType,
                workspace,
                configuration);

        // A missing palette is an error, not a fallback. The message names the model type, model
        // key, workspace and tenant.
        if (paletteModel == null) {
            throw new FlowableObjectNotFoundException("There is no palette definition for " + modelType + " importing model " + modelKey
                    + " in workspace " + workspace.getKey() + " in tenant " + workspace.getTenantId());
        }

        return paletteModel;
    }

    protected BaseJsonConversionContext createConversionContext(PaletteModel paletteModel, Context importContext) {
        BaseJsonConversionContext context = new BaseJsonConversionContext(paletteModel);
        // The primary and secondary language codes are read from the language provider when the
        // context is created.
        context.setPrimaryLanguageCode(configuration.getLanguageProvider().getPrimaryLanguageCode());
        context.setSecondaryLanguageCodes(configuration.getLanguageProvider().getSecondaryLanguageCodes());
        return context;
    }

}
