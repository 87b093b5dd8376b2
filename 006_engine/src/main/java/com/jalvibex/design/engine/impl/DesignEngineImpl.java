/*
 * Implements the engine as a holder that copies the engine name and every service reference out of
 * a DesignEngineConfiguration once, during construction, and hands them out through plain getters.
 * The constructor also runs the configured schema management command, if there is one, through the
 * configuration's command executor, and only then logs and registers the engine in DesignEngines
 * under its name. Closing removes the registration and then closes the configuration. Because the
 * services are captured once, later replacement of a service on the configuration is not seen by
 * an engine that already exists.
 */
package com.jalvibex.design.engine.impl;

import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.DesignEngines;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.engine.api.generation.ModelGenerationService;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.migration.DesignMigrationService;
import com.jalvibex.design.engine.api.plugin.PluginService;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelingIdentityService;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentService;
import com.jalvibex.design.engine.api.runtime.knowledge.KnowledgeModelService;
import com.jalvibex.design.engine.api.runtime.template.TemplateModelService;
import com.jalvibex.palette.api.PaletteRepositoryService;

import org.flowable.common.engine.impl.interceptor.CommandExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignEngineImpl implements DesignEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger(DesignEngineImpl.class);

    /**
     * The key under which the constructor registers this engine in DesignEngines; close
     * unregisters by the value current at that time.
     */
    protected String name;
    protected DesignEngineConfiguration engineConfiguration;

    protected ModelService modelService;
    protected TemplateModelService templateModelService;
    protected KnowledgeModelService knowledgeModelService;
    protected PackageDocumentService packageDocumentService;
    protected ModelHistoryService modelHistoryService;
    protected DesignManagementService managementService;
    protected CustomComponentService customComponentService;
    protected PluginService pluginService;
    protected DesignMigrationService migrationService;
    protected DesignIdentityService identityService;
    protected DesignIdentityQueryService identityQueryService;
    protected ModelingIdentityService modelingIdentityService;
    protected PaletteRepositoryService paletteRepositoryService;

    protected ModelGenerationService modelGenerationService;

    /**
     * The configuration must be non-null and must already hold its services, since each one is
     * read exactly once here and never refreshed.
     */
    public DesignEngineImpl(DesignEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
        this.name = engineConfiguration.getEngineName();

        this.modelService = engineConfiguration.getModelService();
        this.templateModelService = engineConfiguration.getTemplateModelService();
        this.knowledgeModelService = engineConfiguration.getKnowledgeModelService();
        this.packageDocumentService = engineConfiguration.getPackageDocumentService();
        this.modelHistoryService = engineConfiguration.getModelHistoryService();
        this.managementService = engineConfiguration.getManagementService();
        this.customComponentService = engineConfiguration.getCustomComponentService();
        this.pluginService = engineConfiguration.getPluginService();
        this.migrationService = engineConfiguration.getMigrationService();
        this.identityService = engineConfiguration.getIdentityService();
        this.identityQueryService = engineConfiguration.getIdentityQueryService();
        this.modelingIdentityService = engineConfiguration.getModelingIdentityService();
        this.paletteRepositoryService = engineConfiguration.getPaletteRepositoryService();
        this.modelGenerationService = engineConfiguration.getModelGenerationService();

        // The schema step runs synchronously inside the constructor. If the command throws, the
        // exception leaves the constructor and the engine is never registered.
        if (engineConfiguration.getSchemaManagementCmd() != null) {
            CommandExecutor commandExecutor = engineConfiguration.getCommandExecutor();
            commandExecutor.execute(engineConfiguration.getSchemaCommandConfig(), engineConfiguration.getSchemaManagementCmd());
        }

        LOGGER.info("DesignEngine {} created", this.name);

        // Registration is the last step, so the engine is reachable through DesignEngines only
        // after its services are set and the schema step is done. An engine that already has the
        // same name is replaced in the registry.
        DesignEngines.registerDesignEngine(this);
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * Changes only this field; the registry entry stays under the name that was read when the
     * constructor registered the engine.
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void close() {
        // The engine is unregistered before its configuration is closed, so registry lookups stop
        // returning it before the configuration is torn down.
        DesignEngines.unregister(this);
        engineConfiguration.close();
    }

    @Override
    public DesignEngineConfiguration getEngineConfiguration() {
        return engineConfiguration;
    }

    @Override
    public ModelService getModelService() {
        return modelService;
    }

    @Override
    public TemplateModelService getTemplateModelService() {
        return templateModelService;
    }

    @Override
    public KnowledgeModelService getKnowledgeModelService() {
        return knowledgeModelService;
    }

    @Override
    public PackageDocumentService getPackageDocumentService() {
        return packageDocumentService;
    }

    @Override
    public ModelHistoryService getModelHistoryService() {
        return modelHistoryService;
    }

    @Override
    public DesignManagementService getManagementService() {
        return managementService;
    }

    @Override
    public CustomComponentService getCustomComponentService() {
        return customComponentService;
    }

    @Override
    public PluginService getPluginService() {
        return pluginService;
    }

    @Override
    public DesignMigrationService getMigrationService() {
        return migrationService;
    }

    @Override
    public DesignIdentityService getIdentityService() {
        return identityService;
    }

    @Override
    public DesignIdentityQueryService getIdentityQueryService() {
        return identityQueryService;
    }

    @Override
    public ModelingIdentityService getModelingIdentityService() {
        return modelingIdentityService;
    }

    @Override
    public PaletteRepositoryService getPaletteRepositoryService() {
        return paletteRepositoryService;
    }

    @Override
    public ModelGenerationService getModelGenerationService() {
        return modelGenerationService;
    }
}
