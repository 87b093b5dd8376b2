package com.jalvibex.form.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

/**
 * The form "section" block; no property of it is written by the form converters.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SectionDefinition implements Serializable {

    private static final long serialVersionUID = 1L;
}
