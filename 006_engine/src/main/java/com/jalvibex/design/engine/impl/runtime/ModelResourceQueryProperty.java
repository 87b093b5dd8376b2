/*
 * Supplies the column expressions that model resource queries can sort by. Each constant wraps one
 * column name, and getName returns that string unchanged to the query's order-by handling.
 */
package com.jalvibex.design.engine.impl.runtime;

import org.flowable.common.engine.api.query.QueryProperty;

public class ModelResourceQueryProperty implements QueryProperty {
    
    public static final ModelResourceQueryProperty RESOURCE_ID = new ModelResourceQueryProperty("RES.ID_");
    public static final ModelResourceQueryProperty RESOURCE_NAME = new ModelResourceQueryProperty("RES.NAME_");
    public static final ModelResourceQueryProperty CREATION_TIME = new ModelResourceQueryProperty("RES.CREATION_TIME_");
    
    protected final String name;
    
    public ModelResourceQueryProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
