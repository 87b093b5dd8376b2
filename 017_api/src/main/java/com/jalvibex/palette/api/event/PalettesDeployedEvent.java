/*
 * Event carrying the palette models that a deployment produced, so listeners can work with the
 * parsed models directly.
 */
package com.jalvibex.palette.api.event;

import com.jalvibex.palette.model.PaletteModel;

import java.util.Collection;

import org.flowable.common.engine.api.delegate.event.FlowableEvent;

public interface PalettesDeployedEvent extends FlowableEvent {

    Collection<PaletteModel> getDeployedPaletteModels();

}
