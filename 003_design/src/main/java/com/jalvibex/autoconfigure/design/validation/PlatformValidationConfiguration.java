/*
 * Registers validation beans for process models and case models only when the platform
 * service-task validator class is on the classpath; each validator set comes from its own factory.
 */
package com.jalvibex.autoconfigure.design.validation;

import com.jalvibex.validation.bpmn.FlowablePlatformValidatorSetFactory;
import com.jalvibex.validation.bpmn.impl.FlowablePlatformServiceTaskValidator;

import org.flowable.validation.validator.ValidatorSet;
import org.flowable.validation.validator.impl.ServiceTaskValidator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * With proxying off, calling a bean method directly builds a new object, so no method here calls
 * another.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnClass(value = { FlowablePlatformServiceTaskValidator.class })
public class PlatformValidationConfiguration {

    @Bean
    public ValidatorSet flowablePlatformValidatorSet() {
        return new FlowablePlatformValidatorSetFactory().createFlowablePlatformValidatorSet();
    }

    // Fully qualified names keep this case-model set apart from the process-model set, whose
    // simple type name is the same.
    @Bean
    public org.flowable.cmmn.validation.validator.ValidatorSet flowablePlatformCaseValidatorSet() {
        return new com.jalvibex.validation.cmmn.FlowablePlatformValidatorSetFactory().createFlowablePlatformValidatorSet();
    }

    @Bean
    public ServiceTaskValidator flowablePlatformServiceTaskValidator() {
        return new FlowablePlatformServiceTaskValidator();
    }

}
