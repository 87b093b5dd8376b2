/*
 * Visibility values as strings; ModelType.defaultVisibility returns PUBLIC for every type.
 */
package com.jalvibex.design.engine.api;

public interface ModelVisibility {

    String PUBLIC = "public";

    String PRIVATE = "private";

    String INTERNAL = "internal";

}
