/*
 * Filters modeling users by id or search text, then returns either one user or a Page taken from
 * firstIndex and limit.
 */
package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.Page;

public interface ModelingUserQuery {
    
    ModelingUserQuery id(String userId);

    ModelingUserQuery searchText(String searchText);

    ModelingUser singleResult();

    Page<ModelingUser> listPage(int firstIndex, int limit);

}
