// Stands in for the runtime platform's TenantSetupExtension.
package com.jalvibex.platform.tenant.test;

import org.junit.jupiter.api.extension.Extension;

/**
 * The platform engine this extension prepares for tests does not run here, so it does nothing.
 */
public class TenantSetupExtension implements Extension {
}
