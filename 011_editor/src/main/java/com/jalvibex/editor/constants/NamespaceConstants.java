/*
 * Pairs each XML namespace URI with the prefix used for it, for three groups of elements and
 * attributes: Flowable, modeler and design extensions.
 */
package com.jalvibex.editor.constants;

public interface NamespaceConstants {

    String FLOWABLE_NAMESPACE = "http://flowable.org/bpmn";
    String FLOWABLE_NAMESPACE_PREFIX = "flowable";

    String MODELER_NAMESPACE = "http://flowable.org/modeler";
    String MODELER_NAMESPACE_PREFIX = "modeler";

    // Namespace for the design extensions
    String DESIGN_NAMESPACE = "http://flowable.org/design";
    String DESIGN_NAMESPACE_PREFIX = "design";

}
