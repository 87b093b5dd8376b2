/*
 * Binary resource attached to the model given by getModelId, with its bytes, type and audit data;
 * only the name is settable.
 */
package com.jalvibex.design.engine.api;

import java.util.Date;

public interface ModelResource {

    String getId();

    String getName();

    void setName(String name);

    String getType();

    Date getCreationTime();

    String getCreatorId();

    Date getUpdateTime();

    String getUpdaterId();

    String getModelId();

    byte[] getResourceBytes();

    String getResourceType();

}
