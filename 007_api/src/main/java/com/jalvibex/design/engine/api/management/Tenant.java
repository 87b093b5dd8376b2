/*
 * Read-only tenant record whose only mutable field is its name.
 */
package com.jalvibex.design.engine.api.management;

import java.util.Date;

public interface Tenant {

    String getId();

    String getName();

    void setName(String name);

    String getDescription();

    Date getCreatedAt();

}
