/*
 * Produces the starting content for a newly created model, given an optional related model.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.api.runtime.Model;

public interface ModelContentCreator {

    NewModelContent createNewContent(Model model, Model relatedModel);

}
