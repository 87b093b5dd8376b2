/*
 * Builds one id and display-name pair from either a modeling user or a modeling group, so callers
 * can treat both kinds of identity alike.
 */
package com.jalvibex.design.rest.service.api.model.identity;

import com.jalvibex.design.engine.api.runtime.ModelingGroup;
import com.jalvibex.design.engine.api.runtime.ModelingUser;

/**
 * A modeling user or group as the editor shows it: its id and display name.
 */
public class ModelingIdentity {

    protected String id;
    protected String displayName;

    /**
     * Both constructors copy the two values once; a null argument throws NullPointerException, and
     * later changes to the user or group are not reflected here.
     */
    public ModelingIdentity(ModelingUser user) {
        this.id = user.getId();
        this.displayName = user.getDisplayName();
    }

    public ModelingIdentity(ModelingGroup group) {
        this.id = group.getId();
        this.displayName = group.getDisplayName();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
