// Stands in for the runtime platform's PlatformPathRequest.
package com.jalvibex.autoconfigure.security.servlet;

import org.springframework.boot.autoconfigure.security.servlet.PathRequest;
import org.springframework.boot.autoconfigure.security.servlet.StaticResourceRequest;

/**
 * Request matchers for common locations; static resources are Spring Boot's common ones.
 */
public class PlatformPathRequest {

    public static StaticResourceRequest toStaticResources() {
        return PathRequest.toStaticResources();
    }
}
