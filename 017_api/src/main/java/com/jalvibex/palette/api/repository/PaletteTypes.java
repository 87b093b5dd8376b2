/*
 * String constants naming palette kinds: a default kind plus BPMN, form, page and CMMN.
 */
package com.jalvibex.palette.api.repository;

public interface PaletteTypes {

    String DEFAULT = "default";

    String BPMN = "bpmn";

    String FORM = "form";

    String PAGE = "page";

    String CMMN = "cmmn";

}
