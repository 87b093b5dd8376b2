/*
 * Declares how a query model's template content is rendered into a preview response.
 */
package com.jalvibex.design.rest.service.api.model.query;

import com.jalvibex.design.engine.api.runtime.Model;

public interface QueryTemplatePreviewService {

    QueryTemplatePreviewResponse processTemplate(Model queryModel, QueryTemplatePreviewRequest request);
}
