package com.jalvibex.dmn.editor.json.converter;

import org.flowable.dmn.model.DmnExtensionElement;

/**
 * Static helpers for the DMN editor JSON conversion.
 */
public class DmnJsonConverterUtil {

    /**
     * An extension element in the design namespace with the given name and text.
     */
    public static DmnExtensionElement createDesignExtensionElement(String name, String value) {
        DmnExtensionElement extensionElement = new DmnExtensionElement();
        extensionElement.setNamespace("http://flowable.org/design");
        extensionElement.setNamespacePrefix("design");
        extensionElement.setName(name);
        extensionElement.setElementText(value);
        return extensionElement;
    }
}
