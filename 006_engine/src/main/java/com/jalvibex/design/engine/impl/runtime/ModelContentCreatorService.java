/*
 * Chooses and runs a content creator for a new model entity and its related model.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

public interface ModelContentCreatorService {

    NewModelContent createNewContent(ModelEntity model, Model relatedModel);

}
