/*
 * Holder that Java uses when PluginInstallation is repeated on one test method.
 */
package com.jalvibex.design.engine.test;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container for repeated {@link PluginInstallation} annotations.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface PluginInstallations {

    /**
     * PluginExtension reads these through findRepeatableAnnotations and installs one plugin per
     * entry.
     */
    PluginInstallation[] value();

}
