/*
 * String constants naming the stencil-set namespaces for each kind of model a palette can target:
 * BPMN, forms, pages, cases (CMMN), DMN and DRD.
 */
package com.jalvibex.palette.api;

public interface PaletteNamespaces {

    String FLOWABLE_BPMN20_NAMESPACE = "http://b3mn.org/stencilset/bpmn2.0#";

    /**
     * Forms, pages and cases each have two namespaces, one versioned and one older, so both
     * variants can be named.
     */
    String FLOWABLE_XFORMS_V2_NAMESPACE = "http://b3mn.org/stencilset/xforms2.0#";
    String FLOWABLE_XFORMS_NAMESPACE = "http://b3mn.org/stencilset/xforms#";

    String FLOWABLE_PAGES_V2_NAMESPACE = "http://b3mn.org/stencilset/pages2.0#";
    String FLOWABLE_PAGES_NAMESPACE = "http://b3mn.org/stencilset/pages#";

    String FLOWABLE_CASE10_NAMESPACE = "http://b3mn.org/stencilset/case1.0#";
    /**
     * The constant name says case 1.1, but the value names the CMMN 1.1 stencil set.
     */
    String FLOWABLE_CASE11_NAMESPACE = "http://b3mn.org/stencilset/cmmn1.1#";

    String FLOWABLE_DMN_NAMESPACE = "http://b3mn.org/stencilset/dmn#";

    String FLOWABLE_DRD12_NAMESPACE = "http://b3mn.org/stencilset/drd1.2#";

}
