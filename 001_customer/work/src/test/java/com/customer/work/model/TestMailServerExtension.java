/*
 * JUnit callbacks that start the TestMailServer bean before every test and stop it after every
 * test. Each callback looks up the bean in the Spring application context of the test.
 */
package com.customer.work.model;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.springframework.test.context.junit.jupiter.SpringExtension;

/**
 * Used for testing emails from processes and cases
 */
public class TestMailServerExtension implements BeforeEachCallback, AfterEachCallback {

    @Override
    public void beforeEach(ExtensionContext context) {
        TestMailServer testMailServer = getTestMailServer(context);
        testMailServer.setup();
    }

    @Override
    public void afterEach(ExtensionContext context) {
        TestMailServer testMailServer = getTestMailServer(context);
        testMailServer.stop();
    }

	/**
	 * A Spring context must exist for the test class, as SpringExtension in FlowableModelTest
	 * provides; getBean throws if no TestMailServer bean is defined.
	 */
	protected TestMailServer getTestMailServer(ExtensionContext context) {
        return SpringExtension.getApplicationContext(context).getBean(TestMailServer.class);
    }
}
