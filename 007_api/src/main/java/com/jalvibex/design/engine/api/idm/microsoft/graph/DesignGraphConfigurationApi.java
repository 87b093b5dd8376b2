/*
 * Specialises BaseIdmGraphConfigurationApi to DesignUser and DesignGroup, and adds accessors for
 * the Graph user and group property objects.
 */
package com.jalvibex.design.engine.api.idm.microsoft.graph;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.microsoft.graph.api.BaseIdmGraphConfigurationApi;

public interface DesignGraphConfigurationApi extends BaseIdmGraphConfigurationApi<DesignUser, DesignGroup> {

    DesignGraphUserProperties getUserProperties();
    
    DesignGraphGroupProperties getGroupProperties();

}
