/*
 * Output-side data table parameter that adds nothing to its abstract base.
 */
package com.jalvibex.design.rest.service.api.model.datatable;

public class DataTableOutputParameterRepresentation extends AbstractDataTableParameterRepresentation {

}
