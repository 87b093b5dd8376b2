package com.jalvibex.editor.constants;

/**
 * Marker for the BPMN stencil helpers. The converters spell stencil ids as literals, so it
 * declares no constants; a name added here must not repeat one of EditorJsonConstants or
 * NamespaceConstants, which the same classes implement.
 */
public interface StencilConstants {

}
