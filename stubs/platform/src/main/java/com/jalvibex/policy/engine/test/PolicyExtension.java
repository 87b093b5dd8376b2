// Stands in for the runtime platform's PolicyExtension.
package com.jalvibex.policy.engine.test;

import org.junit.jupiter.api.extension.Extension;

/**
 * The platform engine this extension prepares for tests does not run here, so it does nothing.
 */
public class PolicyExtension implements Extension {
}
