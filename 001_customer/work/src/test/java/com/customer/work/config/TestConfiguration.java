/*
 * Empty test configuration class that contributes no beans of its own.
 */
package com.customer.work.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class TestConfiguration {
}
