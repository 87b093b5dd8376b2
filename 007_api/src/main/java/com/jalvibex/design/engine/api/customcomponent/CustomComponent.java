/*
 * Read view of a custom component in a project, with key, XML tag, version, state, icon, creation
 * date and metadata held as a string.
 */
package com.jalvibex.design.engine.api.customcomponent;

import java.util.Date;

public interface CustomComponent {

    String getId();

    String getKey();

    String getProjectId();

    String getName();

    String getState();

    String getXmlTag();

    String getVersion();

    String getSuperId();

    String getIcon();

    String getDescription();

    Date getCreateDate();

    String getMetaData();

}
