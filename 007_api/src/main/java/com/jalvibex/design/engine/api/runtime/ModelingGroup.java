/*
 * Read-only view of a modeling group: an id and a display name.
 */
package com.jalvibex.design.engine.api.runtime;

public interface ModelingGroup {

    String getId();
    
    String getDisplayName();

}
