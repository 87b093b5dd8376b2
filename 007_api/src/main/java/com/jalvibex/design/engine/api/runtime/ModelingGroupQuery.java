/*
 * Filters modeling groups by id or search text, then returns either one group or a Page taken from
 * firstIndex and limit.
 */
package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.Page;

public interface ModelingGroupQuery {
    
    ModelingGroupQuery id(String id);

    ModelingGroupQuery searchText(String searchText);

    ModelingGroup singleResult();

    Page<ModelingGroup> listPage(int firstIndex, int limit);

}
