/*
 * Names the palette definition columns a query can sort by and keeps a static name-to-instance
 * registry that findByName reads. Each instance registers itself under its column name when
 * constructed, so the constants below can be found by name once the class is initialised.
 */
package com.jalvibex.design.engine.impl.repository;

import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.api.query.QueryProperty;

public class PaletteDefinitionQueryProperty implements QueryProperty
{

    private static final long serialVersionUID = 1L;

    /**
     * Must be declared before the constants: static fields initialise in order, and the
     * constructors would otherwise put into a null map.
     */
    private static final Map<String, PaletteDefinitionQueryProperty> properties = new HashMap<>();

    public static final PaletteDefinitionQueryProperty PALETTE_DEFINITION_KEY = new PaletteDefinitionQueryProperty("RES.KEY_");
    public static final PaletteDefinitionQueryProperty PALETTE_DEFINITION_ID = new PaletteDefinitionQueryProperty("RES.ID_");
    public static final PaletteDefinitionQueryProperty PALETTE_DEFINITION_VERSION = new PaletteDefinitionQueryProperty("RES.VERSION_");
    public static final PaletteDefinitionQueryProperty PALETTE_DEFINITION_NAME = new PaletteDefinitionQueryProperty("RES.NAME_");
    public static final PaletteDefinitionQueryProperty PALETTE_DEFINITION_DEPLOYMENT_ID = new PaletteDefinitionQueryProperty("RES.DEPLOYMENT_ID_");
    public static final PaletteDefinitionQueryProperty PALETTE_DEFINITION_TENANT_ID = new PaletteDefinitionQueryProperty("RES.TENANT_ID_");

    private String name;

    public PaletteDefinitionQueryProperty(String name)
    {
        this.name = name;
        // A later instance with the same name replaces the earlier one in the registry.
        properties.put(name, this);
    }

    @Override
    public String getName()
    {
        return name;
    }

    public static PaletteDefinitionQueryProperty findByName(String propertyName)
    {
        // Returns null for a name no instance was built with.
        return properties.get(propertyName);
    }

}
