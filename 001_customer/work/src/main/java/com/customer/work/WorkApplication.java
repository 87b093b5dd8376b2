/*
 * Starts the work module as a Spring Boot application, using auto-configuration and component
 * scanning.
 */
package com.customer.work;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class WorkApplication {

	public static void main(String[] args) {
		SpringApplication.run(WorkApplication.class, args);
	}

}
