/*
 * Deploys palette resources for a test method and removes them afterwards. Each
 * PaletteDefinitionDeployment becomes one or two deployments named after the test class and
 * method, and all of them are recorded in methodPaletteDeployments. deleteMethodDeployment deletes
 * every recorded deployment and clears the list, so one helper can serve all methods of a class in
 * turn.
 */
package com.jalvibex.design.engine.test;

import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.palette.api.repository.PaletteDeployment;
import com.jalvibex.palette.api.repository.PaletteDeploymentBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.util.ReflectUtil;
import org.opentest4j.AssertionFailedError;

public class PaletteTestHelper {

    /**
     * Sixteen classpath paths that are deployed together as one deployment when
     * deployAllDefaultDefinitions is set.
     */
    public static String[] ALL_DEFAULT_PALETTE_DEFINITIONS = new String[] {
            "com/jalvibex/palette/core.case.palette",
            "com/jalvibex/platform/palette/work.case.palette",
            "com/jalvibex/engage/palette/engage.case.palette",
            "com/jalvibex/palette/core.process.palette",
            "com/jalvibex/platform/palette/work.process.palette",
            "com/jalvibex/engage/palette/engage.process.palette",
            "com/jalvibex/palette/form.template.palette",
            "com/jalvibex/palette/core.form.palette",
            "com/jalvibex/platform/palette/work.form.palette",
            "com/jalvibex/engage/palette/engage.form.palette",
            "com/jalvibex/platform/palette/work.page.palette",
            "com/jalvibex/engage/palette/engage.page.palette",
            "com/jalvibex/platform/palette/work.agent.palette",
            "com/jalvibex/palette/core.drd.palette",
            "com/jalvibex/platform/palette/work.drd.palette",
            "com/jalvibex/engage/palette/engage.drd.palette",
    };

    protected final DesignEngine designEngine;
    /**
     * Deployments made for the current test method, in creation order; deleteMethodDeployment
     * empties it.
     */
    protected final List<PaletteDeployment> methodPaletteDeployments = new ArrayList<>();

    public PaletteTestHelper(DesignEngine designEngine) {
        this.designEngine = designEngine;
    }

    public DesignEngine getDesignEngine() {
        return designEngine;
    }

    public List<PaletteDeployment> getMethodPaletteDeployments() {
        return methodPaletteDeployments;
    }

    protected void deploy(Class<?> testClass, Method method,
            List<PaletteDefinitionDeployment> deployments) {

        for (PaletteDefinitionDeployment deployment : deployments) {
            deploy(testClass, method, deployment);
        }
    }

    protected void deploy(Class<?> testClass, Method method,
            PaletteDefinitionDeployment deployment) {

        String[] resources = deployment.resources();
        // Default path when neither resources nor defaults are requested: method save in
        // a.b.MyTest gives a/b/MyTest.save.palette.
        if (resources.length == 0 && !deployment.deployAllDefaultDefinitions()) {
            resources = new String[] { testClass.getName().replace('.', '/') + "." + method.getName() + ".palette" };
        }

        // Skipped when resources are empty and only defaults are wanted, so no empty deployment is
        // made.
        if (resources.length != 0) {
            methodPaletteDeployments.add(deploy(resources, testClass.getSimpleName() + "." + method.getName(), deployment.tenantId()));
        }

        // Can run after the block above, giving two deployments both named "MyTest.save" when
        // explicit resources and defaults are both set.
        if (deployment.deployAllDefaultDefinitions()) {
            methodPaletteDeployments.add(
                    deploy(
                            ALL_DEFAULT_PALETTE_DEFINITIONS,
                            testClass.getSimpleName() + "." + method.getName(),
                            deployment.tenantId()));
        }
    }

    protected PaletteDeployment deploy(String[] resources, String deploymentName, String tenantId) {
        PaletteDeploymentBuilder deploymentBuilder = designEngine.getPaletteRepositoryService().createDeployment();
        for (String resource : resources) {
            // Each resource must be on the classpath; a missing one throws an
            // AssertionFailedError, which is not an IOException and so passes through the catch.
            try (InputStream stream = ReflectUtil.getResourceAsStream(resource)) {
                if (stream == null) {
                    throw new AssertionFailedError("Could not find resource " + resource);
                }
                // The resource path also serves as the resource name inside the deployment.
                deploymentBuilder.addInputStream(resource, stream);

            } catch (IOException ex) {
                throw new AssertionFailedError("Failed to close stream for resource " + resource);
            }
        }

        // The annotation defaults tenantId to "default", so a tenant is set unless a test passes
        // an empty string.
        if (StringUtils.isNotEmpty(tenantId)) {
            deploymentBuilder.tenantId(tenantId);
        }

        deploymentBuilder.name(deploymentName);

        // No duplicate filtering is requested here, unlike in the auto-deployment strategy.
        return deploymentBuilder.deploy();
    }

    protected void deleteMethodDeployment() {
        for (PaletteDeployment methodPaletteDeployment : methodPaletteDeployments) {
            designEngine.getPaletteRepositoryService().deleteDeployment(methodPaletteDeployment.getId(), true);
        }

        // Clearing stops the shared helper from deleting the same deployments again after the next
        // method.
        methodPaletteDeployments.clear();
    }

}
