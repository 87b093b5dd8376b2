/*
 * Declares the lookup that turns a query model into the input and output parameters used by a data
 * table.
 */
package com.jalvibex.design.rest.service.api.model.query;

import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.rest.service.api.model.datatable.DataTableParametersRepresentation;

public interface QueryModelInfoService {

    DataTableParametersRepresentation getDataTableParameters(Model queryModel);
}
