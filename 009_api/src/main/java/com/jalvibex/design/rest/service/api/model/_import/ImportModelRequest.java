/*
 * Binds a model-import upload: the uploaded file plus an import strategy name. The strategy is
 * kept as free text with no check here, so it may be null or any value.
 */
package com.jalvibex.design.rest.service.api.model._import;

import io.swagger.annotations.ApiModel;

import org.springframework.web.multipart.MultipartFile;

@ApiModel(description = "Request that is used for importing a model")
public class ImportModelRequest {

    protected MultipartFile file;
    protected String importStrategy;

    public MultipartFile getFile() {
        return file;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }

    public String getImportStrategy() {
        return importStrategy;
    }

    public void setImportStrategy(String importStrategy) {
        this.importStrategy = importStrategy;
    }
}
