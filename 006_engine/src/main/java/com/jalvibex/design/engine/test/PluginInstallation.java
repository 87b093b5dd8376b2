package com.jalvibex.design.engine.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * resources has no default, so every use must list one; an empty array fails at install time. An
 * empty tenant id installs without a tenant.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Repeatable(PluginInstallations.class)
public @interface PluginInstallation {

	/**
	 * Get classpath resource paths to the plugin resources to be deployed.
	 */
	String[] resources();

	/**
	 * Get the tenantId used for deployment.
	 */
	String tenantId() default "";

	/**
	 * Whether all default palette definitions should be deployed for a tenant.
	 */
	boolean deployAllDefaultDefinitions() default false;
}
