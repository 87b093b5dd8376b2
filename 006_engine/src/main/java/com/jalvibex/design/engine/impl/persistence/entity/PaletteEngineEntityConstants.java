package com.jalvibex.design.engine.impl.persistence.entity;

/**
 * Constants of the palette persistence layer. An id built with the prefix reads like PAL-1234.
 */
public interface PaletteEngineEntityConstants {

    /**
     * The prefix for palette engine generated IDs.
     */
    String PALETTE_ENGINE_ID_PREFIX = "PAL-";

}
