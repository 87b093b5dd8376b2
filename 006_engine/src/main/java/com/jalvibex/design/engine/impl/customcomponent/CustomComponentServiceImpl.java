/*
 * Serves as the public entry point for custom component projects, components and their bundle
 * resources. Query objects come from the entity managers in the engine configuration. Builders are
 * created with the command executor, and component builders also get the configuration's object
 * mapper, so their later build or update calls run as engine commands. Every remaining operation
 * wraps its arguments in one command object and runs it through the executor, so each call gets
 * its own command context and returns what that command produces. The configuration and executor
 * fields come from the Flowable CommonEngineServiceImpl base.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentBuilder;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentBundleBuilder;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectBuilder;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectQuery;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentProjectUpdateBuilder;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentQuery;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentUpdateBuilder;
import com.jalvibex.design.engine.impl.cmd.CopyBundleResourcesWithNewBundleHashCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteBundleResourcesForBundleHashCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteCustomComponentCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteCustomComponentProjectCmd;
import com.jalvibex.design.engine.impl.cmd.EnhanceCustomComponentPaletteCmd;
import com.jalvibex.design.engine.impl.cmd.GetCustomComponentPaletteCmd;
import com.jalvibex.design.engine.impl.cmd.GetCustomComponentResourceInputStreamCmd;
import com.jalvibex.design.engine.impl.cmd.GetCustomComponentResourceNamesCmd;
import com.jalvibex.palette.model.PaletteModel;

import java.io.InputStream;
import java.util.List;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class CustomComponentServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements CustomComponentService {

    /**
     * The base class keeps this configuration in its configuration field, which the query and
     * builder factories below use.
     */
    public CustomComponentServiceImpl(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public CustomComponentProjectQuery createCustomComponentProjectQuery() {
        return configuration.getEntityManagers().getCustomComponentProjectEntityManager().createCustomComponentProjectQuery();
    }

    @Override
    public CustomComponentProjectBuilder createCustomComponentProjectBuilder() {
        return new CustomComponentProjectBuilderImpl(commandExecutor);
    }

    /**
     * The project id is not checked here; an empty or unknown id surfaces only when update is
     * called on the returned builder.
     */
    @Override
    public CustomComponentProjectUpdateBuilder createCustomComponentProjectUpdateBuilder(String projectId) {
        return new CustomComponentProjectUpdateBuilderImpl(projectId, commandExecutor);
    }

    @Override
    public CustomComponentQuery createCustomComponentQuery() {
        return configuration.getEntityManagers().getCustomComponentEntityManager().createCustomComponentQuery();
    }

    @Override
    public CustomComponentBuilder createCustomComponentBuilder() {
        return new CustomComponentBuilderImpl(commandExecutor, configuration.getObjectMapper());
    }

    @Override
    public CustomComponentUpdateBuilder createCustomComponentUpdateBuilder(String customComponentId) {
        return new CustomComponentUpdateBuilderImpl(customComponentId, commandExecutor, configuration.getObjectMapper());
    }

    @Override
    public CustomComponentBundleBuilder createCustomComponentBundleBuilder() {
        return new CustomComponentBundleBuilderImpl(commandExecutor);
    }

    /**
     * The resource operations address bundle resources by project id plus bundle hash, and each
     * one runs as a single command through the executor.
     */
    @Override
    public void copyBundleResourcesWithNewBundleHash(String projectId, String existingBundleHash, String newBundleHash) {
        commandExecutor.execute(new CopyBundleResourcesWithNewBundleHashCmd(projectId, existingBundleHash, newBundleHash));
    }

    @Override
    public void deleteBundleResourcesForBundleHash(String projectId, String bundleHash) {
        commandExecutor.execute(new DeleteBundleResourcesForBundleHashCmd(projectId, bundleHash));
    }

    @Override
    public List<String> getCustomComponentResourceNames(String projectId) {
        return commandExecutor.execute(new GetCustomComponentResourceNamesCmd(projectId));
    }

    @Override
    public InputStream getCustomComponentResourceAsStream(String projectId, String bundleHash, String resourceName) {
        return commandExecutor.execute(new GetCustomComponentResourceInputStreamCmd(projectId, bundleHash, resourceName));
    }

    /**
     * The palette lookup is keyed by model id. Enhancement is keyed by tenant and works on the
     * passed PaletteModel instead of returning a new one.
     */
    @Override
    public ArrayNode getCustomComponentPalette(String modelId) {
        return commandExecutor.execute(new GetCustomComponentPaletteCmd(modelId));
    }

    @Override
    public void enhancePaletteWithCustomComponents(PaletteModel paletteModel, String tenantId) {
        commandExecutor.execute(new EnhanceCustomComponentPaletteCmd(paletteModel, tenantId));
    }

    @Override
    public void deleteCustomComponentProject(String id) {
        commandExecutor.execute(new DeleteCustomComponentProjectCmd(id));
    }

    @Override
    public void deleteCustomComponent(String id) {
        commandExecutor.execute(new DeleteCustomComponentCmd(id));
    }

}
