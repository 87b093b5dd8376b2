/*
 * Request bean holding the uploaded translations file as a Spring MultipartFile, null until bound
 * or set.
 */
package com.jalvibex.design.rest.service.api.model.translation;

import org.springframework.web.multipart.MultipartFile;

public class ImportTranslationsRequest {

    protected MultipartFile file;

    public MultipartFile getFile() {
        return file;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }
}
