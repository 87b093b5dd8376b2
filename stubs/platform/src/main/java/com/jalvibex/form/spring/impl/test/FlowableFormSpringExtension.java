// Stands in for the runtime platform's FlowableFormSpringExtension.
package com.jalvibex.form.spring.impl.test;

import org.junit.jupiter.api.extension.Extension;

/**
 * The platform engine this extension prepares for tests does not run here, so it does nothing.
 */
public class FlowableFormSpringExtension implements Extension {
}
