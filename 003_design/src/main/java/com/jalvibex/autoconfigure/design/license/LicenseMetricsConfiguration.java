/*
 * Wires user-login tracking whenever a JdbcTemplate bean exists. It registers a JDBC-backed
 * LicenseLoginService, a UserLicenseRequestsPublisher that batches logins and passes them to that
 * service, and, in servlet web applications, a filter registration that is handed the publisher.
 * Which publisher is built depends on the classpath. Without Micrometer's MeterRegistry the plain
 * publisher is used, and with it the metrics-publishing subclass is used, so exactly one of the
 * two licenseRequestsPublisher methods applies.
 */
package com.jalvibex.autoconfigure.design.license;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;
import com.jalvibex.license.LicenseLoginService;
import com.jalvibex.license.LicenseLoginServiceImpl;
import com.jalvibex.license.db.LicenseUserLoginRepositoryImpl;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.DispatcherType;

import java.time.Duration;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.JdbcTemplate;

@Configuration(proxyBeanMethods = false)
@ConditionalOnBean(JdbcTemplate.class)
public class LicenseMetricsConfiguration {

    @Bean
    public LicenseLoginService licenseLoginService(Environment environment, JdbcTemplate jdbcTemplate, FlowableDesignProperties properties) {
        // The application name falls back to "flowable-design" when spring.application.name is
        // null, empty or whitespace only.
        String application = StringUtils.defaultIfBlank(environment.getProperty("spring.application.name"), "flowable-design");
        return new LicenseLoginServiceImpl(application, new LicenseUserLoginRepositoryImpl(jdbcTemplate, properties.getDatabaseTablePrefix()));
    }

    @Bean
    @ConditionalOnMissingClass("io.micrometer.core.instrument.MeterRegistry")
    public UserLicenseRequestsPublisher licenseRequestsPublisher(DesignLicenseProperties licenseProperties, LicenseLoginService licenseLoginService) {
        Duration publishUserLoginsStep = licenseProperties.getUserLoginsPublishStep();
        // The plain publisher uses the JDK default thread factory, while the metrics variant
        // supplies its own named factory.
        return new UserLicenseRequestsPublisher(publishUserLoginsStep, licenseLoginService, Executors.defaultThreadFactory());
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(MeterRegistry.class)
    public static class MetricsLicensePublisherConfiguration {

        @Bean
        public UserLicenseRequestsPublisher licenseRequestsPublisher(DesignLicenseProperties licenseProperties, LicenseLoginService licenseLoginService) {
            Duration publishUserLoginsStep = licenseProperties.getUserLoginsPublishStep();
            // The interval is checked by the superclass constructor, so a step outside one minute
            // to one hour fails bean creation here too.
            return new UserLicenseRequestsMetricsPublisher(publishUserLoginsStep, licenseLoginService);
        }

    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
    public static class MetricsRestConfiguration {

        @Bean
        public FilterRegistrationBean<UserRequestsLoggingFilter> userRequestsLoggingFilterFilterRegistrationBean(
                UserLicenseRequestsPublisher userLicenseRequestsPublisher,
                Environment environment) {

            // The filter wraps whichever single publisher bean was registered above, plain or
            // metrics.
            FilterRegistrationBean<UserRequestsLoggingFilter> registration = new FilterRegistrationBean<>(
                    new UserRequestsLoggingFilter(userLicenseRequestsPublisher)
            );

            // Ordered right after the configured security filter order, or -1 when none is configured.
            BindResult<Integer> bound = Binder.get(environment).bind("spring.security.filter.order", Integer.class);
            // For example, spring.security.filter.order=-100 gives -99, which places this filter
            // after the security filter chain.
            final int filterOrder = bound.isBound() ? bound.get() + 1 : -1;

            registration.setOrder(filterOrder);
            // The filter is registered for REQUEST and ASYNC dispatches only, so FORWARD, INCLUDE
            // and ERROR dispatches skip it.
            registration.setDispatcherTypes(DispatcherType.REQUEST, DispatcherType.ASYNC);

            return registration;
        }
    }

}
