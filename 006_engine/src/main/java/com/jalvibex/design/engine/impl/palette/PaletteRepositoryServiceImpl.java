/*
 * Exposes the design engine's palette repository operations by wrapping each request in a command
 * object and running it through the inherited command executor. Lookups, deploys, deletes and
 * parent changes therefore all run inside a command context. The two query factory methods are the
 * exception: they build queries straight from the entity managers on the configuration and never
 * pass through the executor. The class declares no fields, so any state it relies on is held by
 * the base service.
 */
package com.jalvibex.design.engine.impl.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.cmd.DeleteDeploymentCmd;
import com.jalvibex.design.engine.impl.cmd.DeployCmd;
import com.jalvibex.design.engine.impl.cmd.GetDeploymentPaletteDefinitionCmd;
import com.jalvibex.design.engine.impl.cmd.GetDeploymentResourceCmd;
import com.jalvibex.design.engine.impl.cmd.GetDeploymentResourceNamesCmd;
import com.jalvibex.design.engine.impl.cmd.GetPaletteDefinitionCategoriesCmd;
import com.jalvibex.design.engine.impl.cmd.GetPaletteDefinitionCategoriesForTenantCmd;
import com.jalvibex.design.engine.impl.cmd.GetPaletteDefinitionCmd;
import com.jalvibex.design.engine.impl.cmd.GetPaletteDefinitionsForCategoryCmd;
import com.jalvibex.design.engine.impl.cmd.GetPaletteModelCmd;
import com.jalvibex.design.engine.impl.cmd.GetPaletteModelJsonNodeCmd;
import com.jalvibex.design.engine.impl.cmd.GetPaletteModelTranslationsCmd;
import com.jalvibex.design.engine.impl.cmd.SetDeploymentParentDeploymentIdCmd;
import com.jalvibex.design.engine.impl.repository.PaletteDeploymentBuilderImpl;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDefinitionQuery;
import com.jalvibex.palette.api.repository.PaletteDeployment;
import com.jalvibex.palette.api.repository.PaletteDeploymentBuilder;
import com.jalvibex.palette.api.repository.PaletteDeploymentQuery;
import com.jalvibex.palette.model.PaletteModel;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class PaletteRepositoryServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements PaletteRepositoryService {

    /**
     * Hands the configuration to the base service, which keeps it as the configuration field that
     * createDeploymentQuery and createPaletteDefinitionQuery read their entity managers from.
     */
    public PaletteRepositoryServiceImpl(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }

    @Override
    public PaletteDeploymentBuilder createDeployment() {
        // Runs builder creation as a command even though the command only instantiates a builder,
        // so each call returns a fresh builder that no other caller shares.
        return commandExecutor.execute(new Command<PaletteDeploymentBuilder>() {
            @Override
            public PaletteDeploymentBuilder execute(CommandContext commandContext) {
                return new PaletteDeploymentBuilderImpl();
            }
        });
    }

    public List<String> getDeploymentResourceNames(String deploymentId) {
        return commandExecutor.execute(new GetDeploymentResourceNamesCmd(deploymentId));
    }

    public InputStream getResourceAsStream(String deploymentId, String resourceName) {
        return commandExecutor.execute(new GetDeploymentResourceCmd(deploymentId, resourceName));
    }

    /**
     * Accepts the concrete builder class rather than the PaletteDeploymentBuilder interface, so
     * only PaletteDeploymentBuilderImpl instances, such as those made by createDeployment, can be
     * passed to DeployCmd.
     */
    public PaletteDeployment deploy(PaletteDeploymentBuilderImpl deploymentBuilder) {
        return commandExecutor.execute(new DeployCmd(deploymentBuilder));
    }

    /**
     * Looks up by definition id through the deployment-oriented command, whereas the key-based
     * method below goes through a factory method of GetPaletteDefinitionCmd.
     */
    public PaletteDefinition getPaletteDefinition(String paletteDefinitionId) {
        return commandExecutor.execute(new GetDeploymentPaletteDefinitionCmd(paletteDefinitionId));
    }

    @Override
    public PaletteDefinition getPaletteDefinitionByKeyAndTenantId(String paletteDefinitionKey, String tenantId) {
        // Resolves by key within the given tenant rather than by id.
        return commandExecutor.execute(GetPaletteDefinitionCmd.byKeyAndTenantId(paletteDefinitionKey, tenantId));
    }

    public List<PaletteDefinition> getPaletteDefinitionsForCategory(String category, String scopeType, String tenantId) {
        // Passes category, scope type and tenant unchanged to the command, which does all the
        // filtering.
        return commandExecutor.execute(new GetPaletteDefinitionsForCategoryCmd(category, scopeType, tenantId));
    }

    @Override
    public PaletteModel getPaletteModel(String paletteDefinitionId) {
        return commandExecutor.execute(new GetPaletteModelCmd(paletteDefinitionId));
    }

    public JsonNode getPaletteModelJsonNode(String paletteDefinitionId) {
        return commandExecutor.execute(new GetPaletteModelJsonNodeCmd(paletteDefinitionId));
    }

    @Override
    public Map<String, String> getPaletteTranslations(String paletteDefinitionId, Locale locale) {
        return commandExecutor.execute(new GetPaletteModelTranslationsCmd(paletteDefinitionId, locale));
    }

    @Override
    public void deleteDeployment(String deploymentId, boolean cascade) {
        // The cascade flag goes unchanged to DeleteDeploymentCmd, which decides what else is
        // removed along with the deployment.
        commandExecutor.execute(new DeleteDeploymentCmd(deploymentId, cascade));
    }

    @Override
    public PaletteDeploymentQuery createDeploymentQuery() {
        // Built outside the command executor, so creating the query opens no command context.
        return configuration.getEntityManagers().getPaletteDeploymentEntityManager().createDeploymentQuery();
    }

    @Override
    public PaletteDefinitionQuery createPaletteDefinitionQuery() {
        return configuration.getEntityManagers().getPaletteDefinitionEntityManager().createPaletteDefinitionQuery();
    }

    public void changeDeploymentParentDeploymentId(String deploymentId, String newParentDeploymentId) {
        // Runs as a command even though it is not part of the PaletteRepositoryService overrides.
        commandExecutor.execute(new SetDeploymentParentDeploymentIdCmd(deploymentId, newParentDeploymentId));
    }

    /**
     * Marked for removal; unlike the tenant overload below, it runs a command that receives no
     * tenant.
     */
    @Deprecated(forRemoval = true)
    public List<String> getPaletteDefinitionCategories() {
        return commandExecutor.execute(new GetPaletteDefinitionCategoriesCmd());
    }

    @Override
    public List<String> getPaletteDefinitionCategories(String tenantId) {
        return commandExecutor.execute(new GetPaletteDefinitionCategoriesForTenantCmd(tenantId));
    }
}
