package com.jalvibex.palette.rest.service.api;

/**
 *  This is a marker interface for the Palette engine components.
 *  
 */
public interface PaletteEngineRestMarker {
    
}
