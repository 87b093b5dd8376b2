// Stands in for the runtime platform's DataObjectExtension.
package com.jalvibex.dataobject.engine.test;

import org.junit.jupiter.api.extension.Extension;

/**
 * The platform engine this extension prepares for tests does not run here, so it does nothing.
 */
public class DataObjectExtension implements Extension {
}
