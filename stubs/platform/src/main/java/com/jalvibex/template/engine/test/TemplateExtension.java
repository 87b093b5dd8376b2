// Stands in for the runtime platform's TemplateExtension.
package com.jalvibex.template.engine.test;

import org.junit.jupiter.api.extension.Extension;

/**
 * The platform engine this extension prepares for tests does not run here, so it does nothing.
 */
public class TemplateExtension implements Extension {
}
