/*
 * Starts the control module as a Spring Boot application, using auto-configuration and component
 * scanning.
 */
package com.customer.control;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ControlApplication {

	public static void main(String[] args) {
		SpringApplication.run(ControlApplication.class, args);
	}

}
