/*
 * Event of type PALETTES_DEPLOYED that carries the collection of deployed palette models given at
 * construction.
 */
package com.jalvibex.design.engine.impl.event;

import com.jalvibex.palette.api.event.PaletteEventType;
import com.jalvibex.palette.api.event.PalettesDeployedEvent;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Collection;

import org.flowable.common.engine.impl.event.FlowableEventImpl;

public class PalettesDeployedEventImpl extends FlowableEventImpl implements PalettesDeployedEvent {

    /**
     * The collection reference is stored and returned as is, so the event reflects later changes
     * the caller makes to it.
     */
    protected final Collection<PaletteModel> deployedPaletteModels;

    public PalettesDeployedEventImpl(Collection<PaletteModel> deployedPaletteModels) {
        super(PaletteEventType.PALETTES_DEPLOYED);
        this.deployedPaletteModels = deployedPaletteModels;
    }

    @Override
    public Collection<PaletteModel> getDeployedPaletteModels() {
        return this.deployedPaletteModels;
    }
}
