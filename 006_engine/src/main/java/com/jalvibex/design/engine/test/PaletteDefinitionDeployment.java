package com.jalvibex.design.engine.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Method-only and repeatable. Each annotation yields its own deployments, and all of them are
 * deleted after the test. The tenant defaults to "default", unlike PluginInstallation.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Repeatable(PaletteDefinitionDeployments.class)
public @interface PaletteDefinitionDeployment {

    /**
     * Get classpath resource paths to the palette resources to be deployed.
     */
    String[] resources() default {};

    /**
     * Get the tenantId used for deployment.
     */
    String tenantId() default "default";

    /**
     * Whether all default palette definitions should be deployed for a tenant.
     */
    boolean deployAllDefaultDefinitions() default false;
}
