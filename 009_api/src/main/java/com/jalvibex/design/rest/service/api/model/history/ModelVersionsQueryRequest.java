/*
 * Inherits paging and sorting parameters unchanged and adds no fields of its own.
 */
package com.jalvibex.design.rest.service.api.model.history;

import org.flowable.common.rest.api.PaginateRequest;

public class ModelVersionsQueryRequest extends PaginateRequest {
}
