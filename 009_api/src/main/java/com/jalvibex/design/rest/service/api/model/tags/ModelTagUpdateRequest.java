/*
 * Request bean carrying only the new tag name, null until set.
 */
package com.jalvibex.design.rest.service.api.model.tags;

public class ModelTagUpdateRequest {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
