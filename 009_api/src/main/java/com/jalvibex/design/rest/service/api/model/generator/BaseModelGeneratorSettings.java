/*
 * Holds the two settings shared by model generators, a generate flag and an optional model key;
 * getModelKeyOrDefault returns the key unless it is null or empty, e.g. "" with default "svc"
 * gives "svc".
 */
package com.jalvibex.design.rest.service.api.model.generator;

import org.apache.commons.lang3.StringUtils;

public class BaseModelGeneratorSettings {
    protected boolean generate;
    protected String modelKey;

    public boolean isGenerate() {
        return generate;
    }

    public void setGenerate(boolean generate) {
        this.generate = generate;
    }

    public String getModelKey() {
        return modelKey;
    }

    public String getModelKeyOrDefault(String modelKeyDefault) {
        return StringUtils.isNotEmpty(modelKey) ? modelKey : modelKeyDefault;
    }

    public void setModelKey(String modelKey) {
        this.modelKey = modelKey;
    }
}
