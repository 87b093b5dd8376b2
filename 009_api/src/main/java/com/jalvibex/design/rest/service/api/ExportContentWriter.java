/*
 * Writes content of type T to an output stream in the format named by getType, such as excel or
 * json.
 */
package com.jalvibex.design.rest.service.api;

import java.io.OutputStream;

public interface ExportContentWriter<T> {

    String EXCEL_EXPORT = "excel";
    String JSON_EXPORT = "json";

    String getType();
    
    void exportAndWrite(T content, OutputStream outputStream);
    
}
