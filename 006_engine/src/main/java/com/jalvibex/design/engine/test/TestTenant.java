package com.jalvibex.design.engine.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists tenant ids to remove after a test. TenantSetupExtension reads it only from test methods,
 * not from classes.
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface TestTenant {

    /**
     * The ids of the tenants whose tenant entries and users are deleted after the test method.
     */
    String[] value() default {};
}
