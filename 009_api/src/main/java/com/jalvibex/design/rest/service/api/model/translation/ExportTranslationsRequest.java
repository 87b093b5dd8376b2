package com.jalvibex.design.rest.service.api.model.translation;

import io.swagger.annotations.ApiModel;

/**
 * Request that is used for exporting app translations.
 */
@ApiModel(description = "Request that is used for exporting app translations")
public class ExportTranslationsRequest {

}
