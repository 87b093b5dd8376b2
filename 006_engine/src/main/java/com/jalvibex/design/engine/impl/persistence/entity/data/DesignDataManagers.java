/*
 * Holds one persistence data manager per design-engine entity type and fills in MyBatis-backed
 * defaults for any that were not supplied beforehand. Callers may inject replacements through the
 * setters and then call init with the engine configuration. init creates a default only for fields
 * that are still null, then registers the model and workspace entity classes under logical names
 * with the configuration's SQL session factory. Other engine code reads the managers back through
 * the getters, so every caller shares the single instance stored in each field.
 */
package com.jalvibex.design.engine.impl.persistence.entity.data;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MyBatisPackageRevisionDataManagerImpl;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisCustomComponentDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisCustomComponentModelRelationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisCustomComponentProjectDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisCustomComponentResourceDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisDeploymentServerInfoDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisDesignAccessTokenDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisDesignClientRegistrationInfoDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisDesignIdentityInfoDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisDesignIdentityLinkDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisDesignPrivilegeMappingDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisDesignPropertyDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisDesignTokenDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisDesignUserDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisModelDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisModelGenerationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisModelGenerationPartDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisModelHistoryDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisModelRelationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisModelResourceDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisModelStarDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisModelTagDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisModelTagRelationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisPaletteDefinitionDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisPaletteDeploymentDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisPaletteResourceDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisPluginDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisPluginLinkDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisPluginModelRelationDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisPluginResourceDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisTenantDataManager;
import com.jalvibex.design.engine.impl.persistence.entity.data.impl.MybatisWorkspaceDataManager;

import org.flowable.common.engine.impl.db.AbstractDataManager;

/**
 * The fields are plain, unsynchronised references that can be replaced or cleared at any time,
 * including after init, so configuration has to be finished before the managers are handed out to
 * concurrent users.
 */
public class DesignDataManagers {

    /**
     * Like every field here, this is null until a setter or init assigns it; being protected, it
     * can also be pre-populated by a subclass before init runs.
     */
    protected DesignPropertyDataManager designPropertyDataManager;

    protected ModelDataManager modelDataManager;

    protected ModelHistoryDataManager modelHistoryDataManager;

    protected ModelRelationDataManager modelRelationDataManager;

    protected ModelResourceDataManager modelResourceDataManager;

    protected ModelTagDataManager modelTagDataManager;

    protected ModelTagRelationDataManager modelTagRelationDataManager;

    protected ModelStarDataManager modelStarDataManager;

    protected PackageRevisionDataManager packageRevisionDataManager;

    protected DesignIdentityLinkDataManager identityLinkDataManager;

    protected ModelGenerationDataManager modelGenerationDataManager;

    protected ModelGenerationPartDataManager modelGenerationPartDataManager;

    protected DeploymentServerInfoDataManager deploymentServerInfoDataManager;

    protected DesignClientRegistrationInfoDataManager designClientRegistrationInfoDataManager;

    protected WorkspaceDataManager workspaceDataManager;

    protected TenantDataManager tenantDataManager;

    protected CustomComponentProjectDataManager customComponentProjectDataManager;

    protected CustomComponentDataManager customComponentDataManager;

    protected CustomComponentResourceDataManager customComponentResourceDataManager;

    protected CustomComponentModelRelationDataManager customComponentModelRelationDataManager;

    protected PluginDataManager pluginDataManager;

    protected PluginResourceDataManager pluginResourceDataManager;

    protected PluginLinkDataManager pluginLinkDataManager;

    protected PluginModelRelationDataManager pluginModelRelationDataManager;

    /**
     * This field and the next four drop the Design prefix of their types, and their accessors
     * follow the field names: for example, getUserDataManager returns a DesignUserDataManager and
     * getIdentityInfoDataManager returns a DesignIdentityInfoDataManager.
     */
    protected DesignUserDataManager userDataManager;

    protected DesignPrivilegeMappingDataManager privilegeMappingDataManager;

    protected DesignTokenDataManager tokenDataManager;

    protected DesignAccessTokenDataManager accessTokenDataManager;

    protected DesignIdentityInfoDataManager identityInfoDataManager;

    protected PaletteDefinitionDataManager paletteDefinitionDataManager;

    protected PaletteDeploymentDataManager paletteDeploymentDataManager;

    protected PaletteResourceDataManager paletteResourceDataManager;

    /**
     * Runs in two phases, and the order matters. The default-filling blocks must come first
     * because the mapping phase reads modelDataManager and workspaceDataManager. If the phases
     * were swapped, a still-null field would fail the instanceof test and its mapping would be
     * skipped without any error. Calling init a second time keeps every existing manager and only
     * repeats the two registrations.
     */
    public void init(DesignEngineConfiguration engineConfiguration) {
        // Each null check lets an injected manager win over the default: a manager set before init
        // is kept as it is and is never passed this engineConfiguration. Every default created
        // here receives the same configuration instance.
        if (designPropertyDataManager == null) {
            designPropertyDataManager = new MybatisDesignPropertyDataManager(engineConfiguration);
        }

        if (modelDataManager == null) {
            modelDataManager = new MybatisModelDataManager(engineConfiguration);
        }

        if (modelHistoryDataManager == null) {
            modelHistoryDataManager = new MybatisModelHistoryDataManager(engineConfiguration);
        }

        if (modelRelationDataManager == null) {
            modelRelationDataManager = new MybatisModelRelationDataManager(engineConfiguration);
        }

        if (modelResourceDataManager == null) {
            modelResourceDataManager = new MybatisModelResourceDataManager(engineConfiguration);
        }

        if (modelTagDataManager == null) {
            modelTagDataManager = new MybatisModelTagDataManager(engineConfiguration);
        }

        if (modelTagRelationDataManager == null) {
            modelTagRelationDataManager = new MybatisModelTagRelationDataManager(engineConfiguration);
        }

        if (modelStarDataManager == null) {
            modelStarDataManager = new MybatisModelStarDataManager(engineConfiguration);
        }

        if (packageRevisionDataManager == null) {
            packageRevisionDataManager = new MyBatisPackageRevisionDataManagerImpl(engineConfiguration);
        }

        if (identityLinkDataManager == null) {
            identityLinkDataManager = new MybatisDesignIdentityLinkDataManager(engineConfiguration);
        }

        if (modelGenerationDataManager == null) {
            modelGenerationDataManager = new MybatisModelGenerationDataManager(engineConfiguration);
        }

        if (modelGenerationPartDataManager == null) {
            modelGenerationPartDataManager = new MybatisModelGenerationPartDataManager(engineConfiguration);
        }

        if (deploymentServerInfoDataManager == null) {
            deploymentServerInfoDataManager = new MybatisDeploymentServerInfoDataManager(engineConfiguration);
        }

        if (designClientRegistrationInfoDataManager == null) {
            designClientRegistrationInfoDataManager = new MybatisDesignClientRegistrationInfoDataManager(engineConfiguration);
        }

        if (workspaceDataManager == null) {
            workspaceDataManager = new MybatisWorkspaceDataManager(engineConfiguration);
        }

        if (tenantDataManager == null) {
            tenantDataManager = new MybatisTenantDataManager(engineConfiguration);
        }

        if (customComponentProjectDataManager == null) {
            customComponentProjectDataManager = new MybatisCustomComponentProjectDataManager(engineConfiguration);
        }

        if (customComponentDataManager == null) {
            customComponentDataManager = new MybatisCustomComponentDataManager(engineConfiguration);
        }

        if (customComponentResourceDataManager == null) {
            customComponentResourceDataManager = new MybatisCustomComponentResourceDataManager(engineConfiguration);
        }

        if (customComponentModelRelationDataManager == null) {
            customComponentModelRelationDataManager = new MybatisCustomComponentModelRelationDataManager(engineConfiguration);
        }

        if (pluginDataManager == null) {
            pluginDataManager = new MybatisPluginDataManager(engineConfiguration);
        }

        if (pluginResourceDataManager == null) {
            pluginResourceDataManager = new MybatisPluginResourceDataManager(engineConfiguration);
        }

        if (pluginLinkDataManager == null) {
            pluginLinkDataManager = new MybatisPluginLinkDataManager(engineConfiguration);
        }

        if (pluginModelRelationDataManager == null) {
            pluginModelRelationDataManager = new MybatisPluginModelRelationDataManager(engineConfiguration);
        }

        if (userDataManager == null) {
            userDataManager = new MybatisDesignUserDataManager(engineConfiguration);
        }

        if (privilegeMappingDataManager == null) {
            privilegeMappingDataManager = new MybatisDesignPrivilegeMappingDataManager(engineConfiguration);
        }

        if (tokenDataManager == null) {
            tokenDataManager = new MybatisDesignTokenDataManager(engineConfiguration);
        }

        if (accessTokenDataManager == null) {
            accessTokenDataManager = new MybatisDesignAccessTokenDataManager(engineConfiguration);
        }

        if (identityInfoDataManager == null) {
            identityInfoDataManager = new MybatisDesignIdentityInfoDataManager(engineConfiguration);
        }

        if (paletteDefinitionDataManager == null) {
            paletteDefinitionDataManager = new MybatisPaletteDefinitionDataManager(engineConfiguration);
        }

        if (paletteDeploymentDataManager == null) {
            paletteDeploymentDataManager = new MybatisPaletteDeploymentDataManager(engineConfiguration);
        }

        // Each default is built from engineConfiguration alone and reads no other field, so the
        // order of these 32 creation blocks matters only relative to the mapping block below.
        if (paletteResourceDataManager == null) {
            paletteResourceDataManager = new MybatisPaletteResourceDataManager(engineConfiguration);
        }

        // When the configuration has no DbSqlSessionFactory, the defaults are still created but no
        // logical names are registered at all. The factory is fetched again for each registration
        // rather than held in a local variable.
        if (engineConfiguration.getDbSqlSessionFactory() != null) {
            // The cast happens only after the instanceof test. A replacement that implements
            // ModelDataManager without extending AbstractDataManager leaves "model" unregistered
            // instead of causing a ClassCastException.
            if (modelDataManager instanceof AbstractDataManager) {
                // getManagedEntityClass is read from whatever manager the field holds at this
                // point, so an injected manager's entity class is registered, not the default's.
                engineConfiguration.getDbSqlSessionFactory().addLogicalEntityClassMapping("model",
                        ((AbstractDataManager<?>) modelDataManager).getManagedEntityClass());
            }

            // The same guarded registration, applied under the name "workspace". Only these two of
            // the 32 managers receive a logical name here.
            if (workspaceDataManager instanceof AbstractDataManager) {
                engineConfiguration.getDbSqlSessionFactory().addLogicalEntityClassMapping("workspace",
                        ((AbstractDataManager<?>) workspaceDataManager).getManagedEntityClass());
            }
        }
    }

    /**
     * Returns the field as it stands: null before init unless a setter assigned it, and afterwards
     * the same instance to every caller.
     */
    public DesignPropertyDataManager getDesignPropertyDataManager() {
        return designPropertyDataManager;
    }

    /**
     * Assigning before init suppresses the default for this entity. Assigning null lets a later
     * init create the default again.
     */
    public void setDesignPropertyDataManager(DesignPropertyDataManager designPropertyDataManager) {
        this.designPropertyDataManager = designPropertyDataManager;
    }

    /**
     * As long as the field has not been replaced since init, this returns the manager whose entity
     * class was registered under "model".
     */
    public ModelDataManager getModelDataManager() {
        return modelDataManager;
    }

    /**
     * Calling this after init replaces the field but leaves "model" mapped to the previous
     * manager's entity class, because only init performs that registration.
     */
    public void setModelDataManager(ModelDataManager modelDataManager) {
        this.modelDataManager = modelDataManager;
    }

    public ModelHistoryDataManager getModelHistoryDataManager() {
        return modelHistoryDataManager;
    }

    /**
     * The argument is stored without a null check. A null stored after init makes the getter
     * return null until init runs again and builds a fresh default.
     */
    public void setModelHistoryDataManager(ModelHistoryDataManager modelHistoryDataManager) {
        this.modelHistoryDataManager = modelHistoryDataManager;
    }

    public ModelRelationDataManager getModelRelationDataManager() {
        return modelRelationDataManager;
    }

    public void setModelRelationDataManager(ModelRelationDataManager modelRelationDataManager) {
        this.modelRelationDataManager = modelRelationDataManager;
    }

    public ModelResourceDataManager getModelResourceDataManager() {
        return modelResourceDataManager;
    }

    public void setModelResourceDataManager(ModelResourceDataManager modelResourceDataManager) {
        this.modelResourceDataManager = modelResourceDataManager;
    }

    public ModelTagDataManager getModelTagDataManager() {
        return modelTagDataManager;
    }

    public void setModelTagDataManager(ModelTagDataManager modelTagDataManager) {
        this.modelTagDataManager = modelTagDataManager;
    }

    public ModelTagRelationDataManager getModelTagRelationDataManager() {
        return modelTagRelationDataManager;
    }

    public void setModelTagRelationDataManager(ModelTagRelationDataManager modelTagRelationDataManager) {
        this.modelTagRelationDataManager = modelTagRelationDataManager;
    }

    public ModelStarDataManager getModelStarDataManager() {
        return modelStarDataManager;
    }

    public void setModelStarDataManager(ModelStarDataManager modelStarDataManager) {
        this.modelStarDataManager = modelStarDataManager;
    }

    /**
     * After a default init this holds a MyBatisPackageRevisionDataManagerImpl. Code that needs the
     * concrete type has to check it, since a setter may have injected another implementation.
     */
    public PackageRevisionDataManager getPackageRevisionDataManager() {
        return packageRevisionDataManager;
    }

    public void setPackageRevisionDataManager(PackageRevisionDataManager packageRevisionDataManager) {
        this.packageRevisionDataManager = packageRevisionDataManager;
    }

    /**
     * Named after the field rather than its DesignIdentityLinkDataManager type, matching the
     * setter below.
     */
    public DesignIdentityLinkDataManager getIdentityLinkDataManager() {
        return identityLinkDataManager;
    }

    public void setIdentityLinkDataManager(DesignIdentityLinkDataManager identityLinkDataManager) {
        this.identityLinkDataManager = identityLinkDataManager;
    }

    public ModelGenerationDataManager getModelGenerationDataManager() {
        return modelGenerationDataManager;
    }

    public void setModelGenerationDataManager(ModelGenerationDataManager modelGenerationDataManager) {
        this.modelGenerationDataManager = modelGenerationDataManager;
    }

    public ModelGenerationPartDataManager getModelGenerationPartDataManager() {
        return modelGenerationPartDataManager;
    }

    public void setModelGenerationPartDataManager(ModelGenerationPartDataManager modelGenerationPartDataManager) {
        this.modelGenerationPartDataManager = modelGenerationPartDataManager;
    }

    public DeploymentServerInfoDataManager getDeploymentServerInfoDataManager() {
        return deploymentServerInfoDataManager;
    }

    /**
     * Replaces only this field; the defaults that init created for the other fields stay, so a mix
     * of injected and default managers is possible.
     */
    public void setDeploymentServerInfoDataManager(DeploymentServerInfoDataManager deploymentServerInfoDataManager) {
        this.deploymentServerInfoDataManager = deploymentServerInfoDataManager;
    }

    public DesignClientRegistrationInfoDataManager getDesignClientRegistrationInfoDataManager() {
        return designClientRegistrationInfoDataManager;
    }

    public void setDesignClientRegistrationInfoDataManager(DesignClientRegistrationInfoDataManager designClientRegistrationInfoDataManager) {
        this.designClientRegistrationInfoDataManager = designClientRegistrationInfoDataManager;
    }

    public WorkspaceDataManager getWorkspaceDataManager() {
        return workspaceDataManager;
    }

    /**
     * As with the model setter, replacing the workspace manager after init does not update the
     * "workspace" logical mapping registered there.
     */
    public void setWorkspaceDataManager(WorkspaceDataManager workspaceDataManager) {
        this.workspaceDataManager = workspaceDataManager;
    }

    public TenantDataManager getTenantDataManager() {
        return tenantDataManager;
    }

    public void setTenantDataManager(TenantDataManager tenantDataManager) {
        this.tenantDataManager = tenantDataManager;
    }

    public CustomComponentProjectDataManager getCustomComponentProjectDataManager() {
        return customComponentProjectDataManager;
    }

    /**
     * The custom component managers are independent fields. Injecting only the project manager
     * still leaves init to create default component, resource and model-relation managers.
     */
    public void setCustomComponentProjectDataManager(CustomComponentProjectDataManager customComponentProjectDataManager) {
        this.customComponentProjectDataManager = customComponentProjectDataManager;
    }

    public CustomComponentDataManager getCustomComponentDataManager() {
        return customComponentDataManager;
    }

    public void setCustomComponentDataManager(CustomComponentDataManager customComponentDataManager) {
        this.customComponentDataManager = customComponentDataManager;
    }

    public CustomComponentResourceDataManager getCustomComponentResourceDataManager() {
        return customComponentResourceDataManager;
    }

    public void setCustomComponentResourceDataManager(CustomComponentResourceDataManager customComponentResourceDataManager) {
        this.customComponentResourceDataManager = customComponentResourceDataManager;
    }

    public CustomComponentModelRelationDataManager getCustomComponentModelRelationDataManager() {
        return customComponentModelRelationDataManager;
    }

    public void setCustomComponentModelRelationDataManager(CustomComponentModelRelationDataManager customComponentModelRelationDataManager) {
        this.customComponentModelRelationDataManager = customComponentModelRelationDataManager;
    }

    public PluginDataManager getPluginDataManager() {
        return pluginDataManager;
    }

    /**
     * Likewise, the four plugin managers are filled separately by init, so replacing one of them
     * does not stop the other three from getting defaults.
     */
    public void setPluginDataManager(PluginDataManager pluginDataManager) {
        this.pluginDataManager = pluginDataManager;
    }

    public PluginResourceDataManager getPluginResourceDataManager() {
        return pluginResourceDataManager;
    }

    public void setPluginResourceDataManager(PluginResourceDataManager pluginResourceDataManager) {
        this.pluginResourceDataManager = pluginResourceDataManager;
    }

    public PluginLinkDataManager getPluginLinkDataManager() {
        return pluginLinkDataManager;
    }

    public void setPluginLinkDataManager(PluginLinkDataManager pluginLinkDataManager) {
        this.pluginLinkDataManager = pluginLinkDataManager;
    }

    public PluginModelRelationDataManager getPluginModelRelationDataManager() {
        return pluginModelRelationDataManager;
    }

    public void setPluginModelRelationDataManager(PluginModelRelationDataManager pluginModelRelationDataManager) {
        this.pluginModelRelationDataManager = pluginModelRelationDataManager;
    }

    /**
     * Returns the user manager through which user queries are created and evaluated; it is null
     * before init unless one was injected.
     */
    public DesignUserDataManager getUserDataManager() {
        return userDataManager;
    }

    public void setUserDataManager(DesignUserDataManager userDataManager) {
        this.userDataManager = userDataManager;
    }

    public DesignPrivilegeMappingDataManager getPrivilegeMappingDataManager() {
        return privilegeMappingDataManager;
    }

    public void setPrivilegeMappingDataManager(DesignPrivilegeMappingDataManager privilegeMappingDataManager) {
        this.privilegeMappingDataManager = privilegeMappingDataManager;
    }

    public DesignTokenDataManager getTokenDataManager() {
        return tokenDataManager;
    }

    public void setTokenDataManager(DesignTokenDataManager tokenDataManager) {
        this.tokenDataManager = tokenDataManager;
    }

    public DesignAccessTokenDataManager getAccessTokenDataManager() {
        return accessTokenDataManager;
    }

    public void setAccessTokenDataManager(DesignAccessTokenDataManager accessTokenDataManager) {
        this.accessTokenDataManager = accessTokenDataManager;
    }

    public DesignIdentityInfoDataManager getIdentityInfoDataManager() {
        return identityInfoDataManager;
    }

    public void setIdentityInfoDataManager(DesignIdentityInfoDataManager identityInfoDataManager) {
        this.identityInfoDataManager = identityInfoDataManager;
    }

    public PaletteDefinitionDataManager getPaletteDefinitionDataManager() {
        return paletteDefinitionDataManager;
    }

    public void setPaletteDefinitionDataManager(PaletteDefinitionDataManager paletteDefinitionDataManager) {
        this.paletteDefinitionDataManager = paletteDefinitionDataManager;
    }

    public PaletteDeploymentDataManager getPaletteDeploymentDataManager() {
        return paletteDeploymentDataManager;
    }

    public void setPaletteDeploymentDataManager(PaletteDeploymentDataManager paletteDeploymentDataManager) {
        this.paletteDeploymentDataManager = paletteDeploymentDataManager;
    }

    /**
     * Last of the accessor pairs; like all the others it gives direct access to the field and does
     * not trigger init.
     */
    public PaletteResourceDataManager getPaletteResourceDataManager() {
        return paletteResourceDataManager;
    }

    public void setPaletteResourceDataManager(PaletteResourceDataManager paletteResourceDataManager) {
        this.paletteResourceDataManager = paletteResourceDataManager;
    }
}
