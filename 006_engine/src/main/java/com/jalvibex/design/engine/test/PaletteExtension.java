/*
 * JUnit 5 extension that, before each test, deploys the palette resources named by
 * PaletteDefinitionDeployment annotations on the test method and, after each test, deletes what
 * was deployed. It keeps one PaletteTestHelper per test class in the root store and shares it
 * between these callbacks and parameter injection, so the deployments recorded in beforeEach are
 * the ones afterEach removes. The engine is taken from the Spring test context, so SpringExtension
 * must be active for the test.
 */
package com.jalvibex.design.engine.test;

import com.jalvibex.design.engine.DesignEngine;

import java.util.List;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ParameterContext;
import org.junit.jupiter.api.extension.ParameterResolutionException;
import org.junit.jupiter.api.extension.ParameterResolver;
import org.junit.platform.commons.support.AnnotationSupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.test.context.junit.jupiter.SpringExtension;

/**
 * Scans methods for {@link PaletteDefinitionDeployment} annotations, deploys the resources.
 */
public class PaletteExtension implements ParameterResolver, BeforeEachCallback, AfterEachCallback {

    /**
     * A private namespace keeps these store entries apart from other extensions' entries.
     */
    private static final ExtensionContext.Namespace NAMESPACE = ExtensionContext.Namespace.create(PaletteExtension.class);
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void beforeEach(ExtensionContext context) {
        List<PaletteDefinitionDeployment> definitionDeployments = AnnotationSupport.findRepeatableAnnotations(
                context.getTestMethod().orElse(null),
                PaletteDefinitionDeployment.class);

        // With no annotations, no helper is created here, so the Spring lookup is skipped.
        if (!definitionDeployments.isEmpty()) {
            PaletteTestHelper testHelper = getTestHelper(context);
            testHelper.deploy(context.getRequiredTestClass(), context.getRequiredTestMethod(), definitionDeployments);
        }
    }

    @Override
    public void afterEach(ExtensionContext context) {
        // Runs for every test, so a helper is created even when nothing was deployed; deleting an
        // empty list then does nothing.
        PaletteTestHelper testHelper = getTestHelper(context);
        testHelper.deleteMethodDeployment();
    }

    @Override
    public boolean supportsParameter(ParameterContext parameterContext, ExtensionContext context) {
        Class<?> parameterType = parameterContext.getParameter().getType();
        return PaletteTestHelper.class.equals(parameterType);
    }

    @Override
    public Object resolveParameter(ParameterContext parameterContext, ExtensionContext context) {
        PaletteTestHelper testHelper = getTestHelper(context);
        Class<?> parameterType = parameterContext.getParameter().getType();
        if (PaletteTestHelper.class.equals(parameterType)) {
            return testHelper;

        } else {
            throw new ParameterResolutionException("Cannot resolve parameter for parameter context: " + parameterContext);
        }
    }

    protected PaletteTestHelper getTestHelper(ExtensionContext context) {
        // Keyed by test class in the root store, so all methods of one class share a helper for
        // the whole run.
        return getStore(context)
                .getOrComputeIfAbsent(
                        context.getRequiredTestClass(),
                        key -> new PaletteTestHelper(createDesignEngine(context)),
                        PaletteTestHelper.class);
    }

    protected DesignEngine createDesignEngine(ExtensionContext context) {
        // Fetches the existing DesignEngine bean rather than building one.
        return SpringExtension.getApplicationContext(context).getBean(DesignEngine.class);
    }

    protected ExtensionContext.Store getStore(ExtensionContext context) {
        return context.getRoot().getStore(NAMESPACE);
    }
}
