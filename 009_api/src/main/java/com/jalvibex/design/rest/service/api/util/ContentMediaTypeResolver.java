/*
 * Detects a media type from a file name and its content stream.
 */
package com.jalvibex.design.rest.service.api.util;

import java.io.InputStream;

public interface ContentMediaTypeResolver {

    ContentMediaType determineMediaType(String filename, InputStream byteArrayInputStream);
    
    
}
