/*
 * Static factory that wraps the given palette models in a new PALETTES_DEPLOYED event, without
 * checking or copying them.
 */
package com.jalvibex.design.engine.impl.event;

import com.jalvibex.palette.api.event.PalettesDeployedEvent;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Collection;

public class PaletteEventBuilder {

    public static PalettesDeployedEvent createPalettesDeployedEvent(Collection<PaletteModel> deployedPaletteModels) {
        return new PalettesDeployedEventImpl(deployedPaletteModels);
    }
}
