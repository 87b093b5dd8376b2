/*
 * Meta-annotation that equips a test class with a Spring Boot context, Flowable engine test
 * extensions and the mail server extension. @Inherited passes it on to subclasses. The per-class
 * lifecycle lets a single test instance serve all methods, which is why non-static @MethodSource
 * providers such as those in ModelTest work. Through Spring's test support, @Transactional runs
 * each test method in a transaction that is rolled back by default. TestMailServerExtension
 * depends on the application context that SpringExtension provides.
 */
package com.customer.work.model;

import com.jalvibex.action.engine.test.ActionExtension;
import com.jalvibex.app.engine.test.FlowableAppExtension;
import com.jalvibex.dataobject.engine.test.DataObjectExtension;
import com.jalvibex.form.spring.impl.test.FlowableFormSpringExtension;
import com.jalvibex.idm.engine.test.PlatformIdmExtension;
import com.jalvibex.platform.tenant.test.TenantSetupExtension;
import com.jalvibex.policy.engine.test.PolicyExtension;
import com.jalvibex.serviceregistry.engine.test.ServiceRegistryExtension;
import com.jalvibex.template.engine.test.TemplateExtension;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.flowable.cmmn.spring.impl.test.FlowableCmmnSpringExtension;
import org.flowable.dmn.spring.impl.test.FlowableDmnSpringExtension;
import org.flowable.spring.impl.test.FlowableSpringExtension;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.Extensions;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.transaction.annotation.Transactional;

/**
 * Custom meta annotation for model testing
 */
@Target(value = ElementType.TYPE)
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@Inherited
@Extensions(
		{

				// JUnit registers these in the order listed, runs before-each callbacks in that
				// order and after-each callbacks in reverse.
				@ExtendWith(SpringExtension.class),
				@ExtendWith(ActionExtension.class),
				@ExtendWith(DataObjectExtension.class),
				@ExtendWith(FlowableAppExtension.class),
				@ExtendWith(FlowableSpringExtension.class),
				@ExtendWith(FlowableCmmnSpringExtension.class),
				@ExtendWith(FlowableFormSpringExtension.class),
				@ExtendWith(FlowableDmnSpringExtension.class),
				@ExtendWith(PlatformIdmExtension.class),
				@ExtendWith(PolicyExtension.class),
				@ExtendWith(ServiceRegistryExtension.class),
				@ExtendWith(TemplateExtension.class),
				@ExtendWith(TenantSetupExtension.class),
				@ExtendWith(TestMailServerExtension.class)
		}
)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@Transactional
@SpringBootTest
public @interface FlowableModelTest {
}
