/*
 * Read-only view of a modeling user: an id and a display name.
 */
package com.jalvibex.design.engine.api.runtime;

public interface ModelingUser {

    String getId();
    
    String getDisplayName();

}
