/*
 * Two constants for the type of a ValidationDto: ERROR and WARNING.
 */
package com.jalvibex.design.engine.api.validation;

public enum ValidationType {

    ERROR,
    WARNING

}
