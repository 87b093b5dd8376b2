/*
 * Checks that the work module's Spring application context starts without errors.
 */
package com.customer.work;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class WorkApplicationTests {

	@Test
	void contextLoads() {
	}

}
