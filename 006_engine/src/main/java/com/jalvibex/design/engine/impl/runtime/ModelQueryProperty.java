/*
 * Names a sort column as a SQL expression for model queries; sorting by name uses lower(RES.name),
 * so case is ignored, while last-updated sorts on RES.last_updated directly.
 */
package com.jalvibex.design.engine.impl.runtime;

import org.flowable.common.engine.api.query.QueryProperty;

public class ModelQueryProperty implements QueryProperty {
    
    private static final long serialVersionUID = 1L;

    public static final ModelQueryProperty LAST_UPDATED = new ModelQueryProperty("RES.last_updated");
    public static final ModelQueryProperty MODEL_NAME = new ModelQueryProperty("lower(RES.name)");

    private String name;

    public ModelQueryProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

}
