/*
 * Meta-annotation for parameterized tests that supplies every ModelType constant except app and
 * plugin as arguments; @Inherited lets a type-level use carry over to subclasses.
 */
package com.jalvibex.design.engine.test;

import com.jalvibex.design.engine.api.ModelType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.jupiter.params.provider.EnumSource;

@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
@EnumSource(value = ModelType.class, names = { "app", "plugin"}, mode = EnumSource.Mode.EXCLUDE)
public @interface ChildModelSource {
}
