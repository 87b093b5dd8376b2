/*
 * Checks that the design module's Spring application context starts without errors.
 */
package com.customer.design;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class DesignApplicationTests {

	@Test
	void contextLoads() {
	}

}
