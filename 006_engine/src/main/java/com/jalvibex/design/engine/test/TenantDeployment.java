package com.jalvibex.design.engine.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Usable on classes and methods and inherited by subclasses. It lists palette resource paths, with
 * none by default.
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface TenantDeployment {

    /**
     * Get classpath resource paths to the palette resources to be deployed.
     */
    String[] resources() default {};
}
