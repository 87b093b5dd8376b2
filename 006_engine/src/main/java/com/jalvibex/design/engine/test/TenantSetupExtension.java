/*
 * A JUnit Jupiter extension that sets up tenants before each test and removes them afterwards,
 * driven by the TenantDeployment and TestTenant annotations. A single TenantSetupTestHelper per
 * test class holds the state between the before and after callbacks. It is built lazily from the
 * DesignEngine bean in the Spring application context, so a Spring test context must be active for
 * the test. After each test, the helper's recorded tenants are deleted when the method or the
 * class carries TenantDeployment. Tenant ids listed by a method-level TestTenant are also deleted.
 */
package com.jalvibex.design.engine.test;

import com.jalvibex.design.engine.DesignEngine;

import java.util.Arrays;
import java.util.Optional;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.junit.jupiter.api.extension.ExtensionContext.Namespace;
import org.junit.jupiter.api.extension.ExtensionContext.Store;
import org.junit.platform.commons.support.AnnotationSupport;
import org.springframework.test.context.junit.jupiter.SpringExtension;

public class TenantSetupExtension implements BeforeEachCallback, AfterEachCallback {
    private static final Namespace NAMESPACE = Namespace.create(TenantSetupExtension.class);

    @Override
    public void beforeEach(ExtensionContext context) {
        // The class-level deployment registers first and the method-level one second, both into
        // the same helper map. If both define the same tenant id, the method's setup result
        // replaces the class's entry.
        AnnotationSupport.findAnnotation(context.getTestClass(), TenantDeployment.class)
            .ifPresent(deployment -> {
                TenantSetupTestHelper testHelper = getTestHelper(context);
                testHelper.registerTenant(context.getRequiredTestClass(), deployment);
            });
        AnnotationSupport.findAnnotation(context.getTestMethod(), TenantDeployment.class)
            .ifPresent(deployment -> {
                TenantSetupTestHelper testHelper = getTestHelper(context);
                testHelper
                    .registerTenant(context.getRequiredTestClass(), context.getRequiredTestMethod(), deployment);
            });
    }

    @Override
    public void afterEach(ExtensionContext context) {
        // Only the presence of the annotation matters here, since deleteManagedTenants removes
        // every recorded tenant whichever annotation caused it. The class is checked as a fallback
        // so class-only deployments are still cleaned up.
        Optional<TenantDeployment> annotation = AnnotationSupport
            .findAnnotation(context.getTestMethod(), TenantDeployment.class);
        if(!annotation.isPresent()) {
           annotation = AnnotationSupport.findAnnotation(context.getTestClass(), TenantDeployment.class);
        }

        annotation.ifPresent(deployment -> {
            TenantSetupTestHelper testHelper = getTestHelper(context);
            testHelper.deleteManagedTenants();
        });
        AnnotationSupport.findAnnotation(context.getTestMethod(), TestTenant.class)
            .ifPresent(testTenant -> {
                TenantSetupTestHelper testHelper = getTestHelper(context);
                testHelper.deleteTenants(Arrays.asList(testTenant.value()));
            });
    }

    /**
     * The helper is keyed by test class in the root store, so every test method of a class shares
     * one helper and its managedTenants map for the whole run.
     */
    protected TenantSetupTestHelper getTestHelper(ExtensionContext context) {
        return getStore(context)
            .getOrComputeIfAbsent(
                context.getRequiredTestClass(),
                key -> new TenantSetupTestHelper(createDesignEngine(context)),
                TenantSetupTestHelper.class
            );
    }

    protected DesignEngine createDesignEngine(ExtensionContext context) {
        return SpringExtension.getApplicationContext(context).getBean(DesignEngine.class);
    }

    protected Store getStore(ExtensionContext context) {
        return context.getRoot().getStore(NAMESPACE);
    }
}
