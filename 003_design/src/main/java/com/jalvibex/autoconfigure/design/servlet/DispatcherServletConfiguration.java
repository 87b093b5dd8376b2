/*
 * Sets up Spring MVC for the design application by extending WebMvcConfigurationSupport. Spring
 * Boot's own MVC auto-configuration backs off when such a bean is present, so this class takes
 * that role. It registers three ordered exception advice beans, a servlet multipart resolver and a
 * handler mapping. It also makes JSON converters use the injected ObjectMapper.
 */
package com.jalvibex.autoconfigure.design.servlet;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.autoconfigure.design.security.FlowableDesignSecurityProperties;

import org.flowable.common.rest.exception.BaseExceptionHandlerAdvice;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.servlet.autoconfigure.MultipartProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.converter.HttpMessageConverters;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.multipart.support.StandardServletMultipartResolver;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurationSupport;

/**
 * Configures dispatcher servlet related beans, such as {@link WebMvcConfigurationSupport}.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(WebMvcConfigurationSupport.class)
@EnableAsync
public class DispatcherServletConfiguration extends WebMvcConfigurationSupport {

    /**
     * Advice runs by ascending order: license (-20), then design (-10), then this base advice at
     * 0.
     */
    public static final int BASE_EXCEPTION_HANDLER_ADVICE_ORDER = 0;
    public static final int DESIGN_LICENSE_EXCEPTION_HANDLER_ADVICE_ORDER = -20;
    public static final String BASE_EXCEPTION_HANDLER_ADVICE_BEAN_NAME = "baseExceptionHandlerAdvice";
    public static final String DESIGN_LICENSE_EXCEPTION_HANDLER_ADVICE_BEAN_NAME = "designLicenseExceptionHandlerAdvice";

    /**
     * Injected into the field rather than a constructor. The converter setup below reads it.
     */
    @Autowired
    protected ObjectMapper objectMapper;

    @Bean(DESIGN_LICENSE_EXCEPTION_HANDLER_ADVICE_BEAN_NAME)
    @Order(DESIGN_LICENSE_EXCEPTION_HANDLER_ADVICE_ORDER)
    @ConditionalOnMissingBean(name = DESIGN_LICENSE_EXCEPTION_HANDLER_ADVICE_BEAN_NAME)
    public FlowableDesignExceptionHandlerAdvice designLicenseExceptionHandlerAdvice() {
        return new FlowableDesignExceptionHandlerAdvice();
    }

    /**
     * Whether full exception details go into error responses is copied from the security
     * properties' REST settings.
     */
    @Bean(BASE_EXCEPTION_HANDLER_ADVICE_BEAN_NAME)
    @Order(BASE_EXCEPTION_HANDLER_ADVICE_ORDER)
    @ConditionalOnMissingBean(name = BASE_EXCEPTION_HANDLER_ADVICE_BEAN_NAME)
    public BaseExceptionHandlerAdvice baseExceptionHandlerAdvice(FlowableDesignSecurityProperties securityProperties) {
        BaseExceptionHandlerAdvice baseExceptionHandlerAdvice = new BaseExceptionHandlerAdvice();
        baseExceptionHandlerAdvice.setSendFullErrorException(securityProperties.getRest().isSendFullErrorException());
        return baseExceptionHandlerAdvice;
    }

    /**
     * Only resolveLazily is taken from the multipart properties. If those properties are not
     * bound, the resolver keeps its own default.
     */
    @Bean
    @ConditionalOnMissingBean(MultipartResolver.class)
    public MultipartResolver multipartResolver(ObjectProvider<MultipartProperties> multipartPropertiesObjectProvider) {
        StandardServletMultipartResolver multipartResolver = new StandardServletMultipartResolver();
        MultipartProperties multipartProperties = multipartPropertiesObjectProvider.getIfAvailable();
        if (multipartProperties != null) {
            multipartResolver.setResolveLazily(multipartProperties.isResolveLazily());
        }

        return multipartResolver;
    }

    @Override
    protected void configureMessageConverters(HttpMessageConverters.ServerBuilder builder) {
        // JSON converters serialize with the application's ObjectMapper, so its modules and
        // settings shape every REST response.
        builder.withJsonConverter(new MappingJackson2HttpMessageConverter(objectMapper));
    }

    /**
     * Registered under the bean name "handlerMapping". DispatcherServlet looks up that name when
     * detection of all handler mappings is turned off.
     */
    @Bean(name = { "handlerMapping" })
    public HandlerMapping compositeHandlerMapping(ListableBeanFactory listableBeanFactory) {
        return new CompositeHandlerMapping(listableBeanFactory);
    }
}
