/*
 * Contract that DataObjectModelResource uses to compute a data object's field info, optionally
 * including related data objects.
 */
package com.jalvibex.design.rest.service.api.model.dataobject;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;

public interface DataObjectModelResourceService {
    
    DataObjectFieldInfoResponse getDataObjectFields(Workspace workspace, Model packageModel, Model dataObjectModel, boolean includeRelatedData);

}
