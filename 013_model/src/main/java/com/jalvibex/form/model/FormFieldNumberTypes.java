/*
 * String values naming the integer and float kinds of number field.
 */
package com.jalvibex.form.model;

public interface FormFieldNumberTypes {
    String INTEGER = "integer";
    String FLOAT = "float";
}
