package com.customer.design;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Entry point class for the design application.
 */
@SpringBootApplication
public class DesignApplication {

	/**
	 * Starts the Spring context with the command-line arguments passed through.
	 */
	public static void main(String[] args) {
		SpringApplication.run(DesignApplication.class, args);
	}

}
