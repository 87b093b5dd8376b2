package com.jalvibex.design.engine;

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

import org.flowable.common.engine.api.Engine;

/**
 * Top level interface for dealing with Design Runtime components.
 */
public interface DesignEngine extends Engine {
    /**
     * Interface fields are implicitly public static final, so this string is a compile-time
     * constant that gets inlined into callers. Code that reads it must be recompiled to see a
     * change.
     */
    String VERSION = "77";

    /**
     * Returns the configuration used to create this engine.
     */
    DesignEngineConfiguration getEngineConfiguration();

    /**
     * Returns the {@link ModelService} which can be used to manage models.
     */
    ModelService getModelService();

    /**
     * Returns the {@link TemplateModelService} which can be used to manage template models.
     */
    TemplateModelService getTemplateModelService();

    /**
     * Returns the {@link KnowledgeModelService} which can be used to manage knowledge models.
     */
    KnowledgeModelService getKnowledgeModelService();

    /**
     * Returns the {@link PackageDocumentService} which can be used to manage package documents.
     */
    PackageDocumentService getPackageDocumentService();

    /**
     * Returns the {@link ModelHistoryService} which can be used to query the history of models.
     */
    ModelHistoryService getModelHistoryService();

    /**
     * Returns the {@link DesignManagementService} which can be used to query for the workspaces to which the user has access. It can also be used to retrieve
     * workspace info and make decisions based on the workspace info like checking if the user has full access to the workspace or not.
     */
    DesignManagementService getManagementService();

    /**
     * Returns the {@link CustomComponentService} which can be used to manage custom components. Custom components are Javascript components that can be used by
     * apps.
     */
    CustomComponentService getCustomComponentService();

    /**
     * Returns the {@link PluginService} which can be used to manage definitions from plugins. It can be used to install, update, and uninstall plugins as well as
     * other maintenance work related to plugins.
     */
    PluginService getPluginService();

    /**
     * Returns the {@link DesignMigrationService} that can be used to check compatibility between an engine version and an old design export.
     */
    DesignMigrationService getMigrationService();

    /**
     * Returns the {@link DesignIdentityService} used to manage identities like users, groups, and their membership.
     */
    DesignIdentityService getIdentityService();

    /**
     * Returns the {@link DesignIdentityQueryService} used to query identities like users, groups, and their membership.
     */
    DesignIdentityQueryService getIdentityQueryService();

    /**
     * Returns the {@link ModelingIdentityService} used to manage identity information related to Design. It can be used to get the user profile, profile images
     * and privileges of the logged-in user.
     */
    ModelingIdentityService getModelingIdentityService();

    /**
     * Returns the {@link PaletteRepositoryService} can be used to retrieve the palette for a given tenant.
     */
    PaletteRepositoryService getPaletteRepositoryService();

    /**
     * Returns the {@link ModelGenerationService} which can be used to get and save flows with natural language generation
     */
    ModelGenerationService getModelGenerationService();
}
