/*
 * Builds and hands out the design engine's entity managers, pairing each one with the matching
 * data manager from DesignDataManagers and the shared engine configuration. The constructor only
 * stores those two references. Every manager field stays null until init runs, and each getter
 * simply returns its field, so a getter called before init yields null. Each manager is created
 * with the same engineConfiguration object. Calling init again replaces every manager with a new
 * instance, while references already handed out keep pointing at the old ones.
 */
package com.jalvibex.design.engine.impl.persistence.entity;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignDataManagers;

/**
 * Holds one entity manager per design entity type. The configuration creates this holder in a field
 * initializer, before any data manager exists, so the managers are only built by init, once the
 * data managers are initialized.
 */
public class DesignEntityManagers {

    /**
     * Shared by every manager created in init. It is final, so the holder always builds managers
     * against the configuration it was constructed with.
     */
    protected final DesignEngineConfiguration engineConfiguration;
    /**
     * Read only inside init, through one getter per manager. A null returned by one of those
     * getters would be passed straight into that manager's constructor.
     */
    protected final DesignDataManagers dataManagers;

    /**
     * The manager fields below are not final because init assigns them after construction, and
     * each stays null until then.
     */
    protected ModelEntityManager modelEntityManager;
    protected ModelHistoryEntityManager modelHistoryEntityManager;
    protected ModelRelationEntityManager modelRelationEntityManager;
    protected ModelResourceEntityManager modelResourceEntityManager;
    protected ModelTagEntityManager modelTagEntityManager;
    protected ModelTagRelationEntityManager modelTagRelationEntityManager;
    protected ModelStarEntityManager modelStarEntityManager;
    protected PackageRevisionEntityManager packageRevisionEntityManager;
    /**
     * Like userEntityManager, privilegeMappingEntityManager, tokenEntityManager,
     * accessTokenEntityManager and identityInfoEntityManager, this field name drops the Design
     * prefix that its type carries.
     */
    protected DesignIdentityLinkEntityManager identityLinkEntityManager;
    protected ModelGenerationEntityManager modelGenerationEntityManager;
    protected ModelGenerationPartEntityManager modelGenerationPartEntityManager;
    /**
     * Deployment server entries, built from DeploymentServerInfoEntityManagerImpl, which forwards
     * every call to its data manager.
     */
    protected DeploymentServerInfoEntityManager deploymentServerInfoEntityManager;
    /**
     * Client registration entries; unlike the identity and user fields, this name keeps the Design
     * prefix of its type.
     */
    protected DesignClientRegistrationInfoEntityManager designClientRegistrationInfoEntityManager;
    protected WorkspaceEntityManager workspaceEntityManager;
    protected TenantEntityManager tenantEntityManager;
    protected CustomComponentProjectEntityManager customComponentProjectEntityManager;
    protected CustomComponentEntityManager customComponentEntityManager;
    protected CustomComponentResourceEntityManager customComponentResourceEntityManager;
    protected CustomComponentModelRelationEntityManager customComponentModelRelationEntityManager;
    protected PluginEntityManager pluginEntityManager;
    protected PluginResourceEntityManager pluginResourceEntityManager;
    protected PluginLinkEntityManager pluginLinkEntityManager;
    protected PluginModelRelationEntityManager pluginModelRelationEntityManager;
    protected DesignUserEntityManager userEntityManager;
    protected DesignPrivilegeMappingEntityManager privilegeMappingEntityManager;
    /**
     * tokenEntityManager and accessTokenEntityManager are separate managers with separate data
     * managers. The access token manager is backed by getAccessTokenDataManager.
     */
    protected DesignTokenEntityManager tokenEntityManager;
    protected DesignAccessTokenEntityManager accessTokenEntityManager;
    protected DesignIdentityInfoEntityManager identityInfoEntityManager;
    protected PaletteDefinitionEntityManager paletteDefinitionEntityManager;
    protected PaletteDeploymentEntityManager paletteDeploymentEntityManager;
    /**
     * Last manager field, assigned in the final line of init. A new manager type needs a field, an
     * init line and a getter.
     */
    protected PaletteResourceEntityManager paletteResourceEntityManager;

    /**
     * Does no work beyond storing the two references, so constructing the holder does not depend
     * on the state of dataManagers.
     */
    public DesignEntityManagers(DesignEngineConfiguration engineConfiguration, DesignDataManagers dataManagers) {
        this.engineConfiguration = engineConfiguration;
        this.dataManagers = dataManagers;
    }

    /**
     * Creates every manager in field order, each from the shared configuration plus the data
     * manager returned by the matching DesignDataManagers getter. Call it once, after the data
     * managers are initialized. A second call discards the existing managers and builds new ones.
     */
    public void init() {
        modelEntityManager = new ModelEntityManagerImpl(engineConfiguration, dataManagers.getModelDataManager());
        modelHistoryEntityManager = new ModelHistoryEntityManagerImpl(engineConfiguration, dataManagers.getModelHistoryDataManager());
        modelRelationEntityManager = new ModelRelationEntityManagerImpl(engineConfiguration, dataManagers.getModelRelationDataManager());
        modelResourceEntityManager = new ModelResourceEntityManagerImpl(engineConfiguration, dataManagers.getModelResourceDataManager());
        modelTagEntityManager = new ModelTagEntityManagerImpl(engineConfiguration, dataManagers.getModelTagDataManager());
        modelTagRelationEntityManager = new ModelTagRelationEntityManagerImpl(engineConfiguration, dataManagers.getModelTagRelationDataManager());
        modelStarEntityManager = new ModelStarEntityManagerImpl(engineConfiguration, dataManagers.getModelStarDataManager());
        packageRevisionEntityManager = new PackageRevisionEntityManagerImpl(engineConfiguration, dataManagers.getPackageRevisionDataManager());
        identityLinkEntityManager = new DesignIdentityLinkEntityManagerImpl(engineConfiguration, dataManagers.getIdentityLinkDataManager());
        modelGenerationEntityManager = new ModelGenerationEntityManagerImpl(engineConfiguration, dataManagers.getModelGenerationDataManager());
        modelGenerationPartEntityManager = new ModelGenerationPartEntityManagerImpl(engineConfiguration, dataManagers.getModelGenerationPartDataManager());
        // Builds the deployment server manager, whose constructor passes both values straight to
        // AbstractEngineEntityManager.
        deploymentServerInfoEntityManager = new DeploymentServerInfoEntityManagerImpl(engineConfiguration, dataManagers.getDeploymentServerInfoDataManager());
        // Builds the client registration manager; DesignClientRegistrationInfoEntityManagerImpl
        // forwards its query, count and tenant deletion calls to this data manager.
        designClientRegistrationInfoEntityManager = new DesignClientRegistrationInfoEntityManagerImpl(engineConfiguration, dataManagers.getDesignClientRegistrationInfoDataManager());
        workspaceEntityManager = new WorkspaceEntityManagerImpl(engineConfiguration, dataManagers.getWorkspaceDataManager());
        tenantEntityManager = new TenantEntityManagerImpl(engineConfiguration, dataManagers.getTenantDataManager());
        customComponentProjectEntityManager = new CustomComponentProjectEntityManagerImpl(engineConfiguration, dataManagers.getCustomComponentProjectDataManager());
        customComponentEntityManager = new CustomComponentEntityManagerImpl(engineConfiguration, dataManagers.getCustomComponentDataManager());
        customComponentResourceEntityManager = new CustomComponentResourceEntityManagerImpl(engineConfiguration, dataManagers.getCustomComponentResourceDataManager());
        customComponentModelRelationEntityManager = new CustomComponentModelRelationEntityManagerImpl(engineConfiguration, dataManagers.getCustomComponentModelRelationDataManager());
        pluginEntityManager = new PluginEntityManagerImpl(engineConfiguration, dataManagers.getPluginDataManager());
        pluginResourceEntityManager = new PluginResourceEntityManagerImpl(engineConfiguration, dataManagers.getPluginResourceDataManager());
        pluginLinkEntityManager = new PluginLinkEntityManagerImpl(engineConfiguration, dataManagers.getPluginLinkDataManager());
        pluginModelRelationEntityManager = new PluginModelRelationEntityManagerImpl(engineConfiguration, dataManagers.getPluginModelRelationDataManager());
        userEntityManager = new DesignUserEntityManagerImpl(engineConfiguration, dataManagers.getUserDataManager());
        privilegeMappingEntityManager = new DesignPrivilegeMappingEntityManagerImpl(engineConfiguration, dataManagers.getPrivilegeMappingDataManager());
        tokenEntityManager = new DesignTokenEntityManagerImpl(engineConfiguration, dataManagers.getTokenDataManager());
        // Access tokens get their own manager built from getAccessTokenDataManager, independent of
        // the tokenEntityManager created just above.
        accessTokenEntityManager = new DesignAccessTokenEntityManagerImpl(engineConfiguration, dataManagers.getAccessTokenDataManager());
        identityInfoEntityManager = new DesignIdentityInfoEntityManagerImpl(engineConfiguration, dataManagers.getIdentityInfoDataManager());
        paletteDefinitionEntityManager = new PaletteDefinitionEntityManagerImpl(engineConfiguration, dataManagers.getPaletteDefinitionDataManager());
        paletteDeploymentEntityManager = new PaletteDeploymentEntityManagerImpl(engineConfiguration, dataManagers.getPaletteDeploymentDataManager());
        // Once init returns, every manager field holds a newly created manager.
        paletteResourceEntityManager = new PaletteResourceEntityManagerImpl(engineConfiguration, dataManagers.getPaletteResourceDataManager());
    }

    /**
     * Returns null if init has not run yet, and the same holds for every getter below.
     */
    public ModelEntityManager getModelEntityManager() {
        return modelEntityManager;
    }

    public ModelHistoryEntityManager getModelHistoryEntityManager() {
        return modelHistoryEntityManager;
    }

    public ModelRelationEntityManager getModelRelationEntityManager() {
        return modelRelationEntityManager;
    }

    public ModelResourceEntityManager getModelResourceEntityManager() {
        return modelResourceEntityManager;
    }

    public ModelTagEntityManager getModelTagEntityManager() {
        return modelTagEntityManager;
    }

    public ModelTagRelationEntityManager getModelTagRelationEntityManager() {
        return modelTagRelationEntityManager;
    }

    public ModelStarEntityManager getModelStarEntityManager() {
        return modelStarEntityManager;
    }

    public PackageRevisionEntityManager getPackageRevisionEntityManager() {
        return packageRevisionEntityManager;
    }

    public DesignIdentityLinkEntityManager getIdentityLinkEntityManager() {
        return identityLinkEntityManager;
    }

    public ModelGenerationEntityManager getModelGenerationEntityManager() {
        return modelGenerationEntityManager;
    }

    public ModelGenerationPartEntityManager getModelGenerationPartEntityManager() {
        return modelGenerationPartEntityManager;
    }

    /**
     * Gives the DeploymentServerInfoEntityManagerImpl created in init, whose methods all forward
     * to the deployment server data manager.
     */
    public DeploymentServerInfoEntityManager getDeploymentServerInfoEntityManager() {
        return deploymentServerInfoEntityManager;
    }

    /**
     * Gives the client registration manager, whose query, count and tenant deletion calls pass
     * straight to its data manager.
     */
    public DesignClientRegistrationInfoEntityManager getDesignClientRegistrationInfoEntityManager() {
        return designClientRegistrationInfoEntityManager;
    }

    public WorkspaceEntityManager getWorkspaceEntityManager() {
        return workspaceEntityManager;
    }

    public TenantEntityManager getTenantEntityManager() {
        return tenantEntityManager;
    }

    public CustomComponentProjectEntityManager getCustomComponentProjectEntityManager() {
        return customComponentProjectEntityManager;
    }

    public CustomComponentEntityManager getCustomComponentEntityManager() {
        return customComponentEntityManager;
    }

    public CustomComponentResourceEntityManager getCustomComponentResourceEntityManager() {
        return customComponentResourceEntityManager;
    }

    public CustomComponentModelRelationEntityManager getCustomComponentModelRelationEntityManager() {
        return customComponentModelRelationEntityManager;
    }

    /**
     * Returns the same instance on every call until init runs again, so callers can keep it only
     * as long as init is not repeated.
     */
    public PluginEntityManager getPluginEntityManager() {
        return pluginEntityManager;
    }

    public PluginResourceEntityManager getPluginResourceEntityManager() {
        return pluginResourceEntityManager;
    }

    public PluginLinkEntityManager getPluginLinkEntityManager() {
        return pluginLinkEntityManager;
    }

    public PluginModelRelationEntityManager getPluginModelRelationEntityManager() {
        return pluginModelRelationEntityManager;
    }

    public DesignUserEntityManager getUserEntityManager() {
        return userEntityManager;
    }

    public DesignPrivilegeMappingEntityManager getPrivilegeMappingEntityManager() {
        return privilegeMappingEntityManager;
    }

    public DesignTokenEntityManager getTokenEntityManager() {
        return tokenEntityManager;
    }

    /**
     * Gives the DesignAccessTokenEntityManagerImpl from init, whose token query, count, and user
     * or tenant deletions go straight to DesignAccessTokenDataManager.
     */
    public DesignAccessTokenEntityManager getAccessTokenEntityManager() {
        return accessTokenEntityManager;
    }

    public DesignIdentityInfoEntityManager getIdentityInfoEntityManager() {
        return identityInfoEntityManager;
    }

    public PaletteDefinitionEntityManager getPaletteDefinitionEntityManager() {
        return paletteDefinitionEntityManager;
    }

    public PaletteDeploymentEntityManager getPaletteDeploymentEntityManager() {
        return paletteDeploymentEntityManager;
    }

    /**
     * Last of the getters. Like the others it does no lazy creation, so a missing init shows up
     * here as null rather than as a new manager.
     */
    public PaletteResourceEntityManager getPaletteResourceEntityManager() {
        return paletteResourceEntityManager;
    }
}
