/*
 * Meta-annotation for configuration classes or bean methods that should apply only when both
 * design engine classes are on the classpath and flowable.design.enabled is true or unset; any
 * other value of that property switches them off.
 */
package com.jalvibex.autoconfigure.design.condition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Documented
@ConditionalOnClass(name = {"com.jalvibex.design.engine.DesignEngine", "com.jalvibex.design.engine.DesignEngineConfiguration"})
@ConditionalOnProperty(prefix = "flowable.design", name = "enabled", havingValue = "true", matchIfMissing = true)
public @interface ConditionalOnDesignEngine {
}
