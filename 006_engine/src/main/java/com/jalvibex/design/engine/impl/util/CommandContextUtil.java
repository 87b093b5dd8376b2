/*
 * Static lookups that reach the design engine's configuration through a Flowable CommandContext
 * and return its palette repository service or one of its entity managers. Every entity manager
 * getter goes through getDesignEngineConfiguration(commandContext) and then that configuration's
 * entity manager registry, so each call repeats the map lookup and cast instead of caching a
 * result. The overloads without an argument read the context bound to the current thread through
 * Context, so they depend on a command being active on the calling thread. The others take the
 * context explicitly.
 */
package com.jalvibex.design.engine.impl.util;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentModelRelationEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDefinitionEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityManager;
import com.jalvibex.palette.api.PaletteRepositoryService;

import org.flowable.common.engine.impl.context.Context;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Has no fields and only static methods, so all state comes from the command context that is
 * passed in or bound to the thread.
 */
public class CommandContextUtil {

    /**
     * Overload for code already running inside a command: it takes the thread's current context
     * and delegates to the overload that takes a context.
     */
    public static DesignEngineConfiguration getDesignEngineConfiguration() {
        return getDesignEngineConfiguration(getCommandContext());
    }

    /**
     * Looks the configuration up under the key "cfg.designEngine" in the context's engine
     * configuration map and casts it. If nothing is registered under that key, the lookup gives
     * null and every getter built on this method fails with a NullPointerException when it calls
     * getEntityManagers. A null commandContext fails at once for the same reason.
     */
    public static DesignEngineConfiguration getDesignEngineConfiguration(CommandContext commandContext) {
        return (DesignEngineConfiguration) commandContext.getEngineConfigurations().get("cfg.designEngine");
    }

    /**
     * Like every entity manager getter below, this resolves the configuration again on each call
     * and then asks its registry. It therefore returns whatever manager the configuration holds at
     * that moment, and the context must carry the design engine configuration.
     */
    public static ModelEntityManager getModelEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getModelEntityManager();
    }

    public static ModelHistoryEntityManager getModelHistoryEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getModelHistoryEntityManager();
    }

    public static PackageRevisionEntityManager getPackageRevisionEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getPackageRevisionEntityManager();
    }

    public static ModelRelationEntityManager getModelRelationEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getModelRelationEntityManager();
    }

    public static WorkspaceEntityManager getWorkspaceEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getWorkspaceEntityManager();
    }

    public static TenantEntityManager getTenantEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getTenantEntityManager();
    }

    public static ModelTagEntityManager getModelTagEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getModelTagEntityManager();
    }

    public static ModelTagRelationEntityManager getModelTagRelationEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getModelTagRelationEntityManager();
    }

    public static ModelResourceEntityManager getModelResourceEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getModelResourceEntityManager();
    }

    public static ModelStarEntityManager getModelStarEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getModelStarEntityManager();
    }

    /**
     * Deployment server info and client registration info are stored beside the model data in the
     * same registry, so they need the same design engine context as model commands.
     */
    public static DeploymentServerInfoEntityManager getDeploymentServerInfoEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getDeploymentServerInfoEntityManager();
    }

    public static ModelGenerationEntityManager getModelGenerationEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getModelGenerationEntityManager();
    }

    public static ModelGenerationPartEntityManager getModelGenerationPartEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getModelGenerationPartEntityManager();
    }

    public static DesignClientRegistrationInfoEntityManager getDesignClientRegistrationInfoEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getDesignClientRegistrationInfoEntityManager();
    }

    /**
     * The method name drops the Design prefix of the returned DesignUserEntityManager type, and it
     * calls the registry's getUserEntityManager. Search for getUserEntityManager, not
     * getDesignUserEntityManager, when tracing callers.
     */
    public static DesignUserEntityManager getUserEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getUserEntityManager();
    }

    /**
     * The four custom component getters here and the four plugin getters below use the same
     * two-step path. Adding another manager means adding its accessor to the registry first and
     * then a one-line method of this form.
     */
    public static CustomComponentProjectEntityManager getCustomComponentProjectEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getCustomComponentProjectEntityManager();
    }

    public static CustomComponentEntityManager getCustomComponentEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getCustomComponentEntityManager();
    }

    public static CustomComponentResourceEntityManager getCustomComponentResourceEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getCustomComponentResourceEntityManager();
    }

    public static CustomComponentModelRelationEntityManager getCustomComponentModelRelationEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getCustomComponentModelRelationEntityManager();
    }

    public static PluginEntityManager getPluginEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getPluginEntityManager();
    }

    public static PluginModelRelationEntityManager getPluginModelRelationEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getPluginModelRelationEntityManager();
    }

    public static PluginResourceEntityManager getPluginResourceEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getPluginResourceEntityManager();
    }

    public static PluginLinkEntityManager getPluginLinkEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getPluginLinkEntityManager();
    }

    /**
     * Besides getCommandContext, only this method, getDesignEngineConfiguration and
     * getPaletteResourceEntityManager have a no-argument form. This one reads the service directly
     * from the configuration rather than from the entity manager registry.
     */
    public static PaletteRepositoryService getPaletteRepositoryService() {
        return getDesignEngineConfiguration(getCommandContext()).getPaletteRepositoryService();
    }

    public static PaletteRepositoryService getPaletteRepositoryService(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getPaletteRepositoryService();
    }

    /**
     * No-argument form that relies on the thread-bound context, unlike the palette definition and
     * deployment getters below, which need the context passed in.
     */
    public static PaletteResourceEntityManager getPaletteResourceEntityManager() {
        return getPaletteResourceEntityManager(getCommandContext());
    }

    public static PaletteResourceEntityManager getPaletteResourceEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getPaletteResourceEntityManager();
    }

    public static PaletteDefinitionEntityManager getPaletteDefinitionEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getPaletteDefinitionEntityManager();
    }

    public static PaletteDeploymentEntityManager getPaletteDeploymentEntityManager(CommandContext commandContext) {
        return getDesignEngineConfiguration(commandContext).getEntityManagers().getPaletteDeploymentEntityManager();
    }

    /**
     * Reads the current context from Flowable's thread-bound Context. Every no-argument method in
     * the class goes through here, so those methods work only as far as a command is executing on
     * the current thread.
     */
    public static CommandContext getCommandContext() {
        return Context.getCommandContext();
    }
}
