/*
 * Single access point to the design engine's services, where each getter returns one service
 * interface. The services cover models, templates, knowledge models, model history, package
 * documents, management, custom components, plugins, migration, identity, model generation and the
 * palette repository.
 */
package com.jalvibex.design.engine.api;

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

public interface DesignEngineConfigurationApi {

    ModelService getModelService();
    
    TemplateModelService getTemplateModelService();

    KnowledgeModelService getKnowledgeModelService();
    
    ModelHistoryService getModelHistoryService();

    PackageDocumentService getPackageDocumentService();

    DesignManagementService getManagementService();
    
    /**
     * Entry point for custom component projects, components and their bundles, as well as for
     * adding custom components to a palette.
     */
    CustomComponentService getCustomComponentService();

    PluginService getPluginService();

    DesignMigrationService getMigrationService();

    /**
     * Identity updates and identity queries come from two separate getters, one returning
     * DesignIdentityService and the other DesignIdentityQueryService.
     */
    DesignIdentityService getIdentityService();

    DesignIdentityQueryService getIdentityQueryService();

    ModelingIdentityService getModelingIdentityService();

    /**
     * The only service here from the palette API package rather than the design engine API.
     */
    PaletteRepositoryService getPaletteRepositoryService();

    ModelGenerationService getModelGenerationService();

}
