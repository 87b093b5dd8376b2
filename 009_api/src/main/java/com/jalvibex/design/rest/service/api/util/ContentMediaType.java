/*
 * A detected media type, exposing its subtype for validation checks.
 */
package com.jalvibex.design.rest.service.api.util;

public interface ContentMediaType {

    String getSubtype();

    
}
