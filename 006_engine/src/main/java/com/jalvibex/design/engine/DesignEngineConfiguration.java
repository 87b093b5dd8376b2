/*
 * Configures and builds the design engine on top of Flowable's buildable engine configuration, and
 * lets Spring start and stop it. Most services and providers are created in field initializers
 * with a reference back to this object, and setters can replace them before the engine is built.
 * init() then runs a fixed sequence: data source and schema manager, variable types, the MyBatis
 * session factory, session factories, services, plugin parsers, data and entity managers,
 * deployers, the palette definition cache and finally the deployment manager, each later step
 * reading what an earlier one produced. buildDesignEngine records each built engine's name, and
 * start() auto-deploys palette resources for every recorded engine once per stop/start cycle,
 * serialized by a lifecycle monitor.
 */
package com.jalvibex.design.engine;

import com.jalvibex.design.engine.api.DesignEngineConfigurationApi;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.engine.api.export.ModelExportInterceptor;
import com.jalvibex.design.engine.api.generation.ModelGenerationService;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.migration.DesignMigrationService;
import com.jalvibex.design.engine.api.plugin.PluginService;
import com.jalvibex.design.engine.api.runtime.DeploymentTenantProvider;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelingIdentityService;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentService;
import com.jalvibex.design.engine.api.runtime.knowledge.KnowledgeModelService;
import com.jalvibex.design.engine.api.runtime.template.TemplateModelService;
import com.jalvibex.design.engine.impl.DesignEngineImpl;
import com.jalvibex.design.engine.impl.DesignEnginePostEngineBuildConsumer;
import com.jalvibex.design.engine.impl._import.ModelImportType;
import com.jalvibex.design.engine.impl._import.ModelResourceImporter;
import com.jalvibex.design.engine.impl._import.OldDesignJsonModelImporter;
import com.jalvibex.design.engine.impl._import.PluginMetadataModelImporter;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter;
import com.jalvibex.design.engine.impl.customcomponent.CustomComponentServiceImpl;
import com.jalvibex.design.engine.impl.customcomponent.CustomComponentSession;
import com.jalvibex.design.engine.impl.customcomponent.CustomComponentSessionImpl;
import com.jalvibex.design.engine.impl.data.ScopedVariableExtractor;
import com.jalvibex.design.engine.impl.data.agent.AgentModelVariableExtractor;
import com.jalvibex.design.engine.impl.data.app.AppModelVariableExtractor;
import com.jalvibex.design.engine.impl.data.datadictionary.DataDictionaryModelVariableExtractor;
import com.jalvibex.design.engine.impl.data.dataobject.DataObjectModelVariableExtractor;
import com.jalvibex.design.engine.impl.data.dmn.DmnTableModelVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.AgentPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.ComplexItemsPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.DataObjectReferencePaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.FormContainerPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.FormContainerReferencePaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.FrontendExpressionPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.FrontendExpressionWithDataSourcePaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.InboundEventPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.InitVariablesPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.OutboundEventPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.OutcomePaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.OutcomeValuePaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.OutputParametersPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.PaletteBasedModelVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.PaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.ReadVariablesPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.ReferencePaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.ServiceRegistryPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.SimpleOrBackendExpressionPaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.SimplePaletteVariableExtractor;
import com.jalvibex.design.engine.impl.data.plugin.PluginModelVariableExtractor;
import com.jalvibex.design.engine.impl.db.DesignDbSchemaManager;
import com.jalvibex.design.engine.impl.db.EntityDependencyOrder;
import com.jalvibex.design.engine.impl.deployer.PaletteDeployer;
import com.jalvibex.design.engine.impl.deployer.PaletteDeploymentManager;
import com.jalvibex.design.engine.impl.deployment.DeploymentServerInfo;
import com.jalvibex.design.engine.impl.export.ModelExportType;
import com.jalvibex.design.engine.impl.export.ScopedModelExporter;
import com.jalvibex.design.engine.impl.generation.ModelGenerationServiceImpl;
import com.jalvibex.design.engine.impl.history.ModelHistoryServiceImpl;
import com.jalvibex.design.engine.impl.idm.DesignIdentityQueryServiceImpl;
import com.jalvibex.design.engine.impl.idm.DesignIdentityServiceImpl;
import com.jalvibex.design.engine.impl.idm.DesignPasswordEncoder;
import com.jalvibex.design.engine.impl.idm.NoOpDesignPasswordEncoder;
import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.design.engine.impl.language.LanguageProviderImpl;
import com.jalvibex.design.engine.impl.locking.ModelLockingService;
import com.jalvibex.design.engine.impl.locking.ModelLockingServiceImpl;
import com.jalvibex.design.engine.impl.locking.ModelLockingSettings;
import com.jalvibex.design.engine.impl.management.DefaultTenantSharedWorkspaceProvider;
import com.jalvibex.design.engine.impl.management.DefaultTenantSharedWorkspaceProviderImpl;
import com.jalvibex.design.engine.impl.management.DesignManagementServiceImpl;
import com.jalvibex.design.engine.impl.management.SharedModelTemplatesWorkspaceProvider;
import com.jalvibex.design.engine.impl.management.SharedModelTemplatesWorkspaceProviderImpl;
import com.jalvibex.design.engine.impl.management.SharedWorkspaceProvider;
import com.jalvibex.design.engine.impl.management.SharedWorkspaceProviderImpl;
import com.jalvibex.design.engine.impl.management.SystemWorkspaceProvider;
import com.jalvibex.design.engine.impl.management.SystemWorkspaceProviderImpl;
import com.jalvibex.design.engine.impl.migration.DesignMigrationServiceImpl;
import com.jalvibex.design.engine.impl.migration.FormBasedMigrationService;
import com.jalvibex.design.engine.impl.migration.ScopedMigrationService;
import com.jalvibex.design.engine.impl.palette.PaletteRepositoryServiceImpl;
import com.jalvibex.design.engine.impl.palette.PaletteSession;
import com.jalvibex.design.engine.impl.palette.PaletteSessionImpl;
import com.jalvibex.design.engine.impl.persistence.ModelTypeTypeHandler;
import com.jalvibex.design.engine.impl.persistence.MybatisVariableTypeHandler;
import com.jalvibex.design.engine.impl.persistence.PackageTypeTypeHandler;
import com.jalvibex.design.engine.impl.persistence.StringToObjectNodeTypeHandler;
import com.jalvibex.design.engine.impl.persistence.StringToTextNodeTypeHandler;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSession;
import com.jalvibex.design.engine.impl.persistence.cache.ModelRelationSessionFactory;
import com.jalvibex.design.engine.impl.persistence.deploy.PaletteDefinitionCacheEntry;
import com.jalvibex.design.engine.impl.persistence.entity.DesignEntityManagers;
import com.jalvibex.design.engine.impl.persistence.entity.data.DesignDataManagers;
import com.jalvibex.design.engine.impl.plugin.PluginModelResourceParser;
import com.jalvibex.design.engine.impl.plugin.PluginResourceParser;
import com.jalvibex.design.engine.impl.plugin.PluginServiceImpl;
import com.jalvibex.design.engine.impl.plugin.PluginServiceResourceParser;
import com.jalvibex.design.engine.impl.plugin.PluginSession;
import com.jalvibex.design.engine.impl.plugin.PluginSessionImpl;
import com.jalvibex.design.engine.impl.plugin.task.PluginTaskResourceParser;
import com.jalvibex.design.engine.impl.publish.AppPublishConfigurationManager;
import com.jalvibex.design.engine.impl.publish.AppUnDeployer;
import com.jalvibex.design.engine.impl.publish.AppUnDeployerImpl;
import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractorService;
import com.jalvibex.design.engine.impl.reference.ModelReferenceExtractorServiceImpl;
import com.jalvibex.design.engine.impl.runtime.ModelContentCreatorService;
import com.jalvibex.design.engine.impl.runtime.ModelContentCreatorServiceImpl;
import com.jalvibex.design.engine.impl.runtime.ModelServiceImpl;
import com.jalvibex.design.engine.impl.runtime.ModelingIdentityServiceImpl;
import com.jalvibex.design.engine.impl.runtime.document.PackageDocumentServiceImpl;
import com.jalvibex.design.engine.impl.runtime.knowledge.KnowledgeModelServiceImpl;
import com.jalvibex.design.engine.impl.runtime.template.TemplateModelServiceImpl;
import com.jalvibex.design.engine.impl.sandbox.ratelimiter.DesignRateLimiter;
import com.jalvibex.design.engine.impl.script.ScriptLanguageProvider;
import com.jalvibex.design.engine.impl.script.ScriptLanguageProviderImpl;
import com.jalvibex.design.engine.impl.validation.ScopedModelValidator;
import com.jalvibex.design.engine.impl.variable.DesignStringVariableType;
import com.jalvibex.design.engine.impl.variable.DesignVariableTypes;
import com.jalvibex.design.engine.spring.autodeployment.DefaultAutoDeploymentStrategy;
import com.jalvibex.palette.api.PaletteRepositoryService;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.sql.DataSource;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.TypeAliasRegistry;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.AbstractBuildableEngineConfiguration;
import org.flowable.common.engine.impl.EngineDeployer;
import org.flowable.common.engine.impl.db.SchemaManager;
import org.flowable.common.engine.impl.interceptor.CommandConfig;
import org.flowable.common.engine.impl.interceptor.CommandInterceptor;
import org.flowable.common.engine.impl.persistence.GenericManagerFactory;
import org.flowable.common.engine.impl.persistence.deploy.DefaultDeploymentCache;
import org.flowable.common.engine.impl.persistence.deploy.DeploymentCache;
import org.flowable.common.spring.AutoDeploymentStrategy;
import org.flowable.common.spring.SpringEngineConfiguration;
import org.flowable.common.spring.SpringTransactionContextFactory;
import org.flowable.common.spring.SpringTransactionInterceptor;
import org.flowable.http.common.api.client.FlowableHttpClient;
import org.flowable.variable.api.types.VariableType;
import org.flowable.variable.api.types.VariableTypes;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * Holds every setting and pluggable collaborator of the design engine and wires them during
 * init(); implementing SpringEngineConfiguration lets the Spring lifecycle call start() and
 * stop(), and start() is where palette resources are auto-deployed.
 */
public class DesignEngineConfiguration extends AbstractBuildableEngineConfiguration<DesignEngine> implements DesignEngineConfigurationApi, SpringEngineConfiguration {

    /**
     * Classpath location of the MyBatis mapping configuration; getMyBatisXmlConfigurationStream
     * opens it through getResourceAsStream when the SQL session factory is built.
     */
    public static final String DEFAULT_MYBATIS_MAPPING_FILE = "com/jalvibex/design/db/mapping/mappings.xml";

    /**
     * Returned by getEngineCfgKey, the key Flowable uses to store this configuration among the
     * engine configurations it tracks.
     */
    public static final String KEY_DESIGN_ENGINE_CONFIG = "cfg.designEngine";

    /**
     * Returned by getEngineName; defaults to "default" unless setDesignEngineName changes it
     * before the engine is built.
     */
    protected String designEngineName = "default";

    /**
     * Each service below is constructed at field initialization with a reference to this
     * configuration and is passed to initService by initServices; a replacement must be set before
     * init() runs to be initialized the same way.
     */
    protected ModelService modelService = new ModelServiceImpl(this);
    protected TemplateModelService templateModelService = new TemplateModelServiceImpl(this);
    protected KnowledgeModelService knowledgeModelService = new KnowledgeModelServiceImpl(this);
    protected PackageDocumentService packageDocumentService = new PackageDocumentServiceImpl(this);
    protected ModelHistoryService modelHistoryService = new ModelHistoryServiceImpl(this);
    protected DesignManagementService managementService = new DesignManagementServiceImpl(this);
    protected CustomComponentService customComponentService = new CustomComponentServiceImpl(this);
    protected PluginService pluginService = new PluginServiceImpl(this);
    protected DesignMigrationService migrationService = new DesignMigrationServiceImpl(this);
    protected DesignIdentityService identityService = new DesignIdentityServiceImpl(this);
    protected DesignIdentityQueryService identityQueryService = new DesignIdentityQueryServiceImpl(this);
    protected ModelingIdentityService modelingIdentityService = new ModelingIdentityServiceImpl(this);
    protected PaletteRepositoryService paletteRepositoryService = new PaletteRepositoryServiceImpl(this);
    protected ModelGenerationService modelGenerationService = new ModelGenerationServiceImpl(this);
    
    /**
     * These workspace providers are created with a reference to this configuration but, unlike the
     * services above, initServices does not pass them to initService.
     */
    protected SharedWorkspaceProvider sharedWorkspaceProvider = new SharedWorkspaceProviderImpl(this);
    protected SystemWorkspaceProvider systemWorkspaceProvider = new SystemWorkspaceProviderImpl(this);
    protected DefaultTenantSharedWorkspaceProvider defaultTenantSharedWorkspaceProvider = new DefaultTenantSharedWorkspaceProviderImpl(this);
    protected SharedModelTemplatesWorkspaceProvider sharedModelTemplatesWorkspaceProvider = new SharedModelTemplatesWorkspaceProviderImpl(this);

    /**
     * Null until initLanguageProvider supplies a default, unless a provider was set beforehand.
     */
    protected LanguageProvider languageProvider;
    protected ScriptLanguageProvider scriptLanguageProvider;

    /**
     * The scoped maps and lists below stay null until init() or one of the add methods creates
     * them; the maps are EnumMaps keyed by ModelType, so at most one entry exists per model type.
     */
    protected Map<ModelType, ScopedMigrationService> scopedMigrationServices;
    protected Map<ModelType, ScopedModelExporter> scopedModelExporters;
    protected List<ScopedModelImporter> scopedModelImporters;
    protected Map<ModelType, ScopedModelValidator> scopedModelValidators;
    protected Collection<ScopedVariableExtractor> scopedVariableExtractors;
    /**
     * Each scoped variable extractor field is filled by its own init method only when still null,
     * so a value set through its setter before init() replaces the built-in default.
     */
    protected ScopedVariableExtractor paletteBasedScopedVariableExtractor;
    /**
     * Keyed by each extractor's getType(); created as a LinkedHashMap so iteration follows
     * registration order.
     */
    protected Map<String, PaletteVariableExtractor> paletteVariableExtractors;
    protected ScopedVariableExtractor dmnScopedVariableExtractor;
    protected ScopedVariableExtractor dataObjectScopedVariableExtractor;
    protected ScopedVariableExtractor dataDictionaryScopedVariableExtractor;
    protected ScopedVariableExtractor appScopedVariableExtractor;
    protected ScopedVariableExtractor pluginScopedVariableExtractor;
    protected ScopedVariableExtractor agentScopedVariableExtractor;
    
    /**
     * Only stored and returned here; no default is created.
     */
    protected ModelExportInterceptor modelExportInterceptor;
    
    protected AppPublishConfigurationManager appPublishConfigurationManager;

    /**
     * Default model type sets used for main and root queries; the setters replace the whole
     * collection rather than adding to it.
     */
    protected Collection<ModelType> queryMainRootModelTypes = EnumSet.of(ModelType.bpmn, ModelType.cmmn);
    protected Collection<ModelType> queryMainRootIgnoreParentModelTypes = EnumSet.of(ModelType.form, ModelType.page);
    protected Collection<ModelType> queryMainModelTypes = EnumSet.of(ModelType.security, ModelType.dataDictionary);
    
    /**
     * Both encoders default to the no-op implementation until a real encoder is set.
     */
    protected DesignPasswordEncoder passwordEncoder = new NoOpDesignPasswordEncoder();
    protected DesignPasswordEncoder accessTokenEncoder = new NoOpDesignPasswordEncoder();
    protected FlowableHttpClient remoteFlowableHttpClient;
    protected DesignRemoteWorkProperties remoteWorkProperties = new DesignRemoteWorkProperties();

    /**
     * Built without a reference to this configuration, unlike the surrounding services;
     * initModelReferenceExtractorService still passes it to initService.
     */
    protected ModelReferenceExtractorService modelReferenceExtractorService = new ModelReferenceExtractorServiceImpl();
    protected ModelContentCreatorService modelContentCreatorService = new ModelContentCreatorServiceImpl(this);
    protected ModelLockingService modelLockingService = new ModelLockingServiceImpl(this);
    protected ModelLockingSettings modelLockingSettings = new ModelLockingSettings();

    protected AppUnDeployer appUnDeployer = new AppUnDeployerImpl(this);

    protected DeploymentTenantProvider deploymentTenantProvider;

    protected VariableTypes variableTypes;
    
    /**
     * Java initializes fields in declaration order, so dataManagers must stay above
     * entityManagers; moving it below would hand a null to the DesignEntityManagers constructor.
     */
    protected final DesignDataManagers dataManagers = new DesignDataManagers();

    /**
     * Final and built once here; initEntityManagers calls its init() after the superclass entity
     * managers are ready.
     */
    protected final DesignEntityManagers entityManagers = new DesignEntityManagers(this, dataManagers);

    /**
     * If a PaletteDeployer is set before init(), initDeployers leaves the deployers list
     * untouched; otherwise getDefaultDeployers creates one.
     */
    protected PaletteDeployer paletteDeployer;
    protected PaletteDeploymentManager deploymentManager;
    
    /**
     * Zero or below means no limit: with -1 or 0 initPaletteDefinitionCache builds an unbounded
     * DefaultDeploymentCache, while 100 builds one limited to 100 entries.
     */
    protected int paletteDefinitionCacheLimit = -1;
    /**
     * Only built by initPaletteDefinitionCache when still null, so a cache set beforehand wins
     * over paletteDefinitionCacheLimit.
     */
    protected DeploymentCache<PaletteDefinitionCacheEntry> paletteDefinitionCache;
    
    /**
     * Each suffix is appended to each palette location to form a resource pattern; LinkedHashSet
     * keeps the order in which patterns are resolved and collapses duplicates.
     */
    protected Set<String> paletteSuffixes = new LinkedHashSet<>();
    /**
     * Every entry added through addPaletteLocation ends with a slash; entries passed to
     * setPaletteLocations are used as given.
     */
    protected Set<String> paletteLocations = new LinkedHashSet<>();
    /**
     * Keyed by a caller-chosen name; adding a second server with the same key replaces the first.
     */
    protected Map<String, DeploymentServerInfo> deploymentServers = new HashMap<>();

    protected Collection<PluginResourceParser> pluginResourceParsers;
    
    /**
     * Null unless set; only stored and returned here.
     */
    protected String tokenSigningSecret;
    
    /**
     * Defaults to "singleTenant"; only stored and returned here.
     */
    protected String tenantWorkspaceUpgradeStrategy = "singleTenant";
    
    /**
     * Null unless set; no default is created.
     */
    protected DesignRateLimiter rateLimiter;

    // Transaction support
    protected PlatformTransactionManager transactionManager;
    /**
     * May stay null; it is handed as is to SpringTransactionContextFactory together with the
     * transaction manager.
     */
    protected Integer transactionSynchronizationAdapterOrder; // Allows to set order of TransactionSyncronizationAdapter (used for synchronizing cache)

    /**
     * autoDeployResources resolves each palette location pattern through this context, so it must
     * be set when palette locations are configured.
     */
    protected ApplicationContext applicationContext;
    /**
     * Name passed to the auto-deployment strategy for every deployment made by
     * autoDeployResources.
     */
    protected String deploymentName = "SpringAutoDeployment";
    /**
     * Matched against each strategy's handlesMode in getAutoDeploymentStrategy; "default" is the
     * mode used unless changed.
     */
    protected String deploymentMode = "default";
    /**
     * Empty by default, so only palette locations lead to deployments until resources are set.
     */
    protected Resource[] deploymentResources = new Resource[0];
    /**
     * The constructor adds a DefaultAutoDeploymentStrategy first, so for any mode it handles it is
     * chosen ahead of strategies added later.
     */
    protected Collection<AutoDeploymentStrategy<DesignEngine>> deploymentStrategies = new ArrayList<>();

    /**
     * Volatile so isRunning, which reads it without taking lifeCycleMonitor, sees the value
     * written inside start() and stop().
     */
    protected volatile boolean running = false;
    
    /**
     * Names of engines built through buildDesignEngine; start() looks each up in DesignEngines and
     * auto-deploys resources for it.
     */
    protected List<String> enginesBuild = new ArrayList<>();

    // Lock guarding the lifecycle state
    protected final Object lifeCycleMonitor = new Object();

    /**
     * Defaults to 1024; only stored and returned here.
     */
    protected int palettePresentationCacheSize = 1024;

    /**
     * Sets the Spring-oriented defaults that apply before any setter runs, so setters called
     * afterwards override them.
     */
    public DesignEngineConfiguration() {
        // Marks transactions as handled outside the engine, matching the Spring transaction
        // interceptor and the transaction-aware data source used by this configuration.
        this.transactionsExternallyManaged = true;
        this.deploymentStrategies.add(new DefaultAutoDeploymentStrategy());
        
        paletteSuffixes.add("*.palette");
        paletteSuffixes.add("*.palette.json");
        paletteSuffixes.add("*.palette.xml");
        
        // Tenant value used when none is given, stored through the inherited setter.
        this.setDefaultTenantValue("default");
        // Turns on the id prefixing inherited from the superclass.
        this.setUsePrefixId(true);
    }

    /**
     * Builds through the inherited buildEngine, which runs init(), createEngine and the post-build
     * consumer, then flags DesignEngines as initialized and records the engine name so a later
     * start() deploys resources for it. An engine built before start() is deployed on that start;
     * one built while already running waits for the next stop/start cycle.
     */
    public DesignEngine buildDesignEngine() {
        DesignEngine designEngine = buildEngine();
        DesignEngines.setInitialized(true);
        enginesBuild.add(designEngine.getName());
        return designEngine;
    }

    /**
     * Hands this fully initialized configuration to the engine implementation, which reads its
     * services from here.
     */
    @Override
    protected DesignEngine createEngine() {
        return new DesignEngineImpl(this);
    }

    /**
     * Consumer the superclass runs on the new engine after it is created.
     */
    @Override
    protected Consumer<DesignEngine> createPostEngineBuildConsumer() {
        return new DesignEnginePostEngineBuildConsumer();
    }

    /**
     * Steps run in a fixed order because later ones read what earlier ones produced, so new steps
     * must be placed after everything they depend on.
     */
    @Override
    protected void init() {
        // Configurators are collected and their before-init hooks run before any other setup, so
        // they can still change settings that the steps below read.
        initEngineConfigurations();
        initConfigurators();
        configuratorsBeforeInit();
        initClock();
        // The object mapper is needed later by the MyBatis type handlers and the plugin resource
        // parsers.
        initObjectMapper();
        initCommandContextFactory();
        // Runs before the command executors are built so the transaction context factory is
        // available to them.
        initTransactionContextFactory();
        initCommandExecutors();
        initIdGenerator();

        // The data source and SQL session factory are only prepared when a relational database is
        // in use; schema management may still be enabled without one.
        if (usingRelationalDatabase) {
            initDataSource();
        }
        if (usingRelationalDatabase || usingSchemaMgmt) {
            initSchemaManager();
            initSchemaManagementCommand();
        }

        initBeans();
        initTransactionFactory();
        // Variable types must exist before initSqlSessionFactory, because building the MyBatis
        // configuration calls initMybatisTypeHandlers, which registers a handler wrapping
        // variableTypes.
        initVariableTypes();
        
        if (usingRelationalDatabase) {
            initSqlSessionFactory();
        }

        // Registers the design-specific session factories after the SQL session factory so the
        // superclass factories are already in the map.
        initSessionFactories();
        initServices();
        // Placed after initObjectMapper because two of the built-in parsers take the object mapper
        // in their constructors.
        initPluginResourceParsers();
        initDataManagers();
        initEntityManagers();
        // Deployers, then the cache, then the deployment manager: the manager reads the deployers
        // list, the cache and the entity managers prepared just before it.
        initDeployers();
        initPaletteDefinitionCache();
        initDeploymentManager();
        initEventDispatcher();
        // Configurators' after-init hooks see the fully wired configuration.
        configuratorsAfterInit();
    }
    
    /**
     * Keeps a schema manager that was set beforehand and only creates the design one when none
     * exists.
     */
    public void initSchemaManager() {
        if (schemaManager == null) {
            schemaManager = createEngineSchemaManager();
        }
    }
    /**
     * Overridable factory for the schema manager used when none was set.
     */
    protected SchemaManager createEngineSchemaManager() {
        return new DesignDbSchemaManager();
    }

    /**
     * Registers the design session factories only for session types not already mapped, so a
     * factory added before init() for the same session class is kept.
     */
    @Override
    public void initSessionFactories() {
        super.initSessionFactories();
        if (!sessionFactories.containsKey(ModelRelationSession.class)) {
            addSessionFactory(new ModelRelationSessionFactory());
        }
        if (!sessionFactories.containsKey(PluginSession.class)) {
            addSessionFactory(new GenericManagerFactory(PluginSession.class, PluginSessionImpl::new));
        }
        if (!sessionFactories.containsKey(CustomComponentSession.class)) {
            addSessionFactory(new GenericManagerFactory(CustomComponentSession.class, CustomComponentSessionImpl::new));
        }
        if (!sessionFactories.containsKey(PaletteSession.class)) {
            addSessionFactory(new GenericManagerFactory(PaletteSession.class, PaletteSessionImpl::new));
        }
    }
    
    /**
     * Passes every engine service to initService, then sets up providers, scoped migration
     * services, exporters, importers, validators and variable extractors, and finally the
     * deployment tenant provider.
     */
    protected void initServices() {
        initService(modelService);
        initService(templateModelService);
        initService(knowledgeModelService);
        initService(packageDocumentService);
        initService(modelHistoryService);
        initService(modelLockingService);
        initService(appUnDeployer);
        initService(managementService);
        initService(customComponentService);
        initService(pluginService);
        initService(migrationService);
        initService(identityService);
        initService(identityQueryService);
        initService(modelingIdentityService);
        initService(paletteRepositoryService);
        initService(modelGenerationService);

        initModelReferenceExtractorService();
        // The language and script language providers are defaulted here only when none was set,
        // and then initialized either way.
        initLanguageProvider();
        initScriptLanguageProvider();
        initScopedMigrationServices();
        initScopedModelExporters();
        initScopedModelImporters();
        initScopedValidators();
        initScopedVariableExtractors();

        initDeploymentTenantProvider();
    }

    protected void initModelReferenceExtractorService() {
        initService(modelReferenceExtractorService);
    }

    /**
     * Falls back to a provider created with "en_us" when none was configured.
     */
    protected void initLanguageProvider() {
        if (languageProvider == null) {
            languageProvider = new LanguageProviderImpl("en_us");
        }
        
        initService(languageProvider);
    }

    /**
     * Falls back to a provider created with the languages "javascript" and "groovy" when none was
     * configured.
     */
    protected void initScriptLanguageProvider() {
        if (scriptLanguageProvider == null) {
            scriptLanguageProvider = new ScriptLanguageProviderImpl(List.of("javascript", "groovy"));
        }
        
        initService(scriptLanguageProvider);
    }

    /**
     * Ensures form and page model types have a migration service and then initializes every
     * registered one, including any added beforehand.
     */
    protected void initScopedMigrationServices() {
        if (scopedMigrationServices == null) {
            scopedMigrationServices = new EnumMap<>(ModelType.class);
        }

        // computeIfAbsent keeps a form or page service registered earlier through
        // addScopedMigrationService; only a missing entry gets a FormBasedMigrationService built
        // with the model type and its stencil set string.
        scopedMigrationServices.computeIfAbsent(ModelType.form, key -> new FormBasedMigrationService(this, key, "http://b3mn.org/stencilset/xforms2.0#"));
        scopedMigrationServices.computeIfAbsent(ModelType.page, key -> new FormBasedMigrationService(this, key, "http://b3mn.org/stencilset/pages2.0#"));
        
        // Runs for every value, user-added or built in, so each migration service gets the same
        // initialization.
        scopedMigrationServices.values().forEach(this::initService);
   }

    /**
     * Fills in an exporter for every ModelType that has none, asking ModelExportType for the
     * factory matching that type; exporters added earlier for a type are kept, and none of them
     * are passed to initService.
     */
    protected void initScopedModelExporters() {
        if (scopedModelExporters == null) {
            scopedModelExporters = new EnumMap<>(ModelType.class);
        }

        for (ModelType modelType : ModelType.values()) {
            scopedModelExporters.computeIfAbsent(modelType, key -> ModelExportType.forModelType(key).createModelExporter(this));
        }
    }

    /**
     * Appends built-in importers after any added earlier: three general importers first, then one
     * per ModelType created through ModelImportType. There is no duplicate check, so an importer
     * added beforehand for a type coexists with the built-in one for it.
     */
    protected void initScopedModelImporters() {
        if (scopedModelImporters == null) {
            scopedModelImporters = new ArrayList<>();
        }

        scopedModelImporters.add(new ModelResourceImporter());
        scopedModelImporters.add(new PluginMetadataModelImporter());
        scopedModelImporters.add(new OldDesignJsonModelImporter(this));
        for (ModelType modelType : ModelType.values()) {
            scopedModelImporters.add(ModelImportType.forModelType(modelType).createModelImporter(this));
        }
    }

    /**
     * Only guarantees a non-null map; no validators are registered by default, so model types
     * without an added validator have no entry.
     */
    protected void initScopedValidators() {
        if (scopedModelValidators == null) {
            scopedModelValidators = new EnumMap<>(ModelType.class);
        }
    }

    /**
     * Defaults and initializes each of the seven scoped variable extractors, then appends them
     * after any extractors added earlier through addScopedVariableExtractor.
     */
    protected void initScopedVariableExtractors() {
        if (scopedVariableExtractors == null) {
            scopedVariableExtractors = new ArrayList<>();
        }

        initPaletteBasedScopedVariableExtractor();
        initDmnScopedVariableExtractor();
        initDataObjectScopedVariableExtractor();
        initDataDictionaryScopedVariableExtractor();
        initAppScopedVariableExtractor();
        initPluginScopedVariableExtractor();
        initAgentScopedVariableExtractor();

        // Appended in a fixed order: palette based, DMN, data object, data dictionary, app,
        // plugin, agent.
        scopedVariableExtractors.add(paletteBasedScopedVariableExtractor);
        scopedVariableExtractors.add(dmnScopedVariableExtractor);
        scopedVariableExtractors.add(dataObjectScopedVariableExtractor);
        scopedVariableExtractors.add(dataDictionaryScopedVariableExtractor);
        scopedVariableExtractors.add(appScopedVariableExtractor);
        scopedVariableExtractors.add(pluginScopedVariableExtractor);
        scopedVariableExtractors.add(agentScopedVariableExtractor);
    }

    /**
     * Creates the palette-based extractor when none was set, initializes it, then registers
     * eighteen built-in palette variable extractors by type.
     */
    protected void initPaletteBasedScopedVariableExtractor() {
        if (paletteBasedScopedVariableExtractor == null) {
            paletteBasedScopedVariableExtractor = new PaletteBasedModelVariableExtractor(this);
        }

        initService(paletteBasedScopedVariableExtractor);

        // putIfAbsent semantics mean an extractor registered earlier for the same type keeps its
        // place and the built-in one is dropped.
        addPaletteVariableExtractorIfNotExists(new ReadVariablesPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new ReferencePaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new ServiceRegistryPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new AgentPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new InboundEventPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new OutboundEventPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new DataObjectReferencePaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new InitVariablesPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new OutcomePaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new OutcomeValuePaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new FrontendExpressionPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new FrontendExpressionWithDataSourcePaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new FormContainerReferencePaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new FormContainerPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new ComplexItemsPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new SimplePaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new SimpleOrBackendExpressionPaletteVariableExtractor());
        addPaletteVariableExtractorIfNotExists(new OutputParametersPaletteVariableExtractor());
    }

    /**
     * The DMN, data object, data dictionary, app, plugin and agent extractors follow the same
     * pattern: use the set instance or create the default, then pass it to initService.
     */
    protected void initDmnScopedVariableExtractor() {
        if (dmnScopedVariableExtractor == null) {
            dmnScopedVariableExtractor = new DmnTableModelVariableExtractor();
        }

        initService(dmnScopedVariableExtractor);
    }

    protected void initDataObjectScopedVariableExtractor() {
        if (dataObjectScopedVariableExtractor == null) {
            dataObjectScopedVariableExtractor = new DataObjectModelVariableExtractor();
        }

        initService(dataObjectScopedVariableExtractor);
    }

    protected void initDataDictionaryScopedVariableExtractor() {
        if (dataDictionaryScopedVariableExtractor == null) {
            dataDictionaryScopedVariableExtractor = new DataDictionaryModelVariableExtractor();
        }

        initService(dataDictionaryScopedVariableExtractor);
    }

    protected void initAppScopedVariableExtractor() {
        if (appScopedVariableExtractor == null) {
            appScopedVariableExtractor = new AppModelVariableExtractor();
        }

        initService(appScopedVariableExtractor);
    }

    protected void initPluginScopedVariableExtractor() {
        if (pluginScopedVariableExtractor == null) {
            pluginScopedVariableExtractor = new PluginModelVariableExtractor();
        }

        initService(pluginScopedVariableExtractor);
    }

    /**
     * Unlike most of the other extractors, the agent one receives this configuration in its
     * constructor.
     */
    protected void initAgentScopedVariableExtractor() {
        if (agentScopedVariableExtractor == null) {
            agentScopedVariableExtractor = new AgentModelVariableExtractor(this);
        }

        initService(agentScopedVariableExtractor);
    }

    /**
     * Without a configured provider, the default returns the configured tenant id unchanged and
     * ignores the model argument.
     */
    protected void initDeploymentTenantProvider() {
        if (deploymentTenantProvider == null) {
            deploymentTenantProvider = (configuredTenantId, model) -> configuredTenantId;
        }
        
        initService(deploymentTenantProvider);
    }

    /**
     * Appends the three built-in parsers after any supplied through setPluginResourceParsers; both
     * of the first two use the object mapper set up earlier in init().
     */
    protected void initPluginResourceParsers() {
        if (pluginResourceParsers == null) {
            pluginResourceParsers = new ArrayList<>();
        }

        pluginResourceParsers.add(new PluginModelResourceParser(objectMapper));
        pluginResourceParsers.add(new PluginTaskResourceParser(objectMapper));
        pluginResourceParsers.add(new PluginServiceResourceParser());
    }

    /**
     * Superclass data managers are set up first, then the design data managers are initialized
     * with this configuration.
     */
    @Override
    public void initDataManagers() {
        super.initDataManagers();
        dataManagers.init(this);
    }

    /**
     * Entity managers are initialized after data managers, since the shared DesignEntityManagers
     * instance was built around dataManagers.
     */
    @Override
    public void initEntityManagers() {
        super.initEntityManagers();
        entityManagers.init();
    }

    /**
     * Builds the deployers list only when no PaletteDeployer was set beforehand: custom
     * pre-deployers, then the defaults, then custom post-deployers. With a preset PaletteDeployer,
     * the list is left as it was.
     */
    protected void initDeployers() {
        if (this.paletteDeployer == null) {
            this.deployers = new ArrayList<>();
            if (customPreDeployers != null) {
                this.deployers.addAll(customPreDeployers);
            }
            this.deployers.addAll(getDefaultDeployers());
            if (customPostDeployers != null) {
                this.deployers.addAll(customPostDeployers);
            }
        }
    }

    /**
     * Lazily creates the PaletteDeployer and stores it in the field, so repeated calls return a
     * list holding the same instance.
     */
    public Collection<? extends EngineDeployer> getDefaultDeployers() {
        List<EngineDeployer> defaultDeployers = new ArrayList<>();

        if (this.paletteDeployer == null) {
            this.paletteDeployer = new PaletteDeployer();
        }

        defaultDeployers.add(paletteDeployer);

        return defaultDeployers;
    }
    
    /**
     * Keeps a preset cache; otherwise sizes a new DefaultDeploymentCache from
     * paletteDefinitionCacheLimit. The raw DeploymentCache casts make the untyped cache fit the
     * PaletteDefinitionCacheEntry field.
     */
    protected void initPaletteDefinitionCache() {
        if (this.paletteDefinitionCache == null) {
            if (paletteDefinitionCacheLimit <= 0) {
                this.paletteDefinitionCache = (DeploymentCache)  new DefaultDeploymentCache();
            } else {
                this.paletteDefinitionCache =  (DeploymentCache) new DefaultDeploymentCache(paletteDefinitionCacheLimit);
            }
        }
    }

    /**
     * Creates the deployment manager only when none was set and wires it to this configuration,
     * the cache, the deployers and the palette entity managers, all prepared by earlier init
     * steps.
     */
    protected void initDeploymentManager() {
        if (this.deploymentManager == null) {
            this.deploymentManager = new PaletteDeploymentManager();
            this.deploymentManager.setDesignEngineConfiguration(this);
            this.deploymentManager.setPaletteDefinitionCache(paletteDefinitionCache);
            this.deploymentManager.setDeployers(deployers);
            this.deploymentManager.setPaletteDefinitionEntityManager(getEntityManagers().getPaletteDefinitionEntityManager());
            this.deploymentManager.setDeploymentEntityManager(getEntityManagers().getPaletteDeploymentEntityManager());
        }
    }
    
    /**
     * A preset VariableTypes is used as is; the default adds a string type limited by
     * getMaxLengthString.
     */
    protected void initVariableTypes() {
        if (variableTypes == null) {
            variableTypes = new DesignVariableTypes();
            variableTypes.addType(new DesignStringVariableType(getMaxLengthString()));
        }
    }
    
    @Override
    public String getEngineCfgKey() {
        return KEY_DESIGN_ENGINE_CONFIG;
    }

    /**
     * Scope type string identifying this engine as "design".
     */
    @Override
    public String getEngineScopeType() {
        return "design";
    }

    /**
     * Fails fast when no Spring transaction manager was set, since every command runs inside a
     * SpringTransactionInterceptor built from it.
     */
    @Override
    public CommandInterceptor createTransactionInterceptor() {
        if (transactionManager == null) {
            throw new FlowableException("transactionManager is a required property for DesignEngineConfiguration");
        }
        
        return new SpringTransactionInterceptor(transactionManager);
    }

    @Override
    public InputStream getMyBatisXmlConfigurationStream() {
        return getResourceAsStream(DEFAULT_MYBATIS_MAPPING_FILE);
    }

    /**
     * Passes the design entity insert and delete orderings to the superclass so flushes write and
     * remove entities in dependency order.
     */
    @Override
    protected void initDbSqlSessionFactoryEntitySettings() {
        defaultInitDbSqlSessionFactoryEntitySettings(EntityDependencyOrder.INSERT_ORDER, EntityDependencyOrder.DELETE_ORDER);
    }

    /**
     * Keeps a preset command config; the default lets nested commands reuse an existing command
     * context.
     */
    @Override
    public void initDefaultCommandConfig() {
        if (defaultCommandConfig == null) {
            defaultCommandConfig = new CommandConfig().setContextReusePossible(true);
        }
    }

    /**
     * Only builds the Spring context factory when a transaction manager is present and no factory
     * was set; otherwise the field is left as is.
     */
    @Override
    public void initTransactionContextFactory() {
        if (transactionContextFactory == null && transactionManager != null) {
            transactionContextFactory = new SpringTransactionContextFactory(transactionManager, transactionSynchronizationAdapterOrder);
        }
    }

    /**
     * Adds the design type handlers on top of the inherited ones; the VariableType handler for
     * VARCHAR columns resolves types through variableTypes, which initVariableTypes has already
     * filled. The aliases let mapping XML refer to handler classes by these short names.
     */
    @Override
    public void initMybatisTypeHandlers(Configuration configuration) {
        super.initMybatisTypeHandlers(configuration);

        TypeHandlerRegistry typeHandlerRegistry = configuration.getTypeHandlerRegistry();
        typeHandlerRegistry.register(new StringToTextNodeTypeHandler());
        typeHandlerRegistry.register(new StringToObjectNodeTypeHandler(objectMapper));
        typeHandlerRegistry.register(new ModelTypeTypeHandler());
        typeHandlerRegistry.register(new PackageTypeTypeHandler());
        typeHandlerRegistry.register(VariableType.class, JdbcType.VARCHAR, new MybatisVariableTypeHandler(variableTypes));

        TypeAliasRegistry typeAliasRegistry = configuration.getTypeAliasRegistry();
        typeAliasRegistry.registerAlias("StringToTextNodeTypeHandler", StringToTextNodeTypeHandler.class);
        typeAliasRegistry.registerAlias("StringToObjectNodeTypeHandler", StringToObjectNodeTypeHandler.class);
        typeAliasRegistry.registerAlias("ModelTypeHandler", ModelTypeTypeHandler.class);
        typeAliasRegistry.registerAlias("PackageTypeHandler", PackageTypeTypeHandler.class);
    }

    /**
     * Gathers palette resources from every location and suffix pair plus any explicit
     * deploymentResources, then deploys them in one call. For locations {"classpath:p/"} and the
     * three default suffixes, three patterns are resolved and their matches added before
     * deploymentResources. If nothing is found, no deployment is made.
     */
    protected void autoDeployResources(DesignEngine engine) {
        List<Resource> resources = null;

        if (paletteLocations != null && !paletteLocations.isEmpty()) {
            if (resources == null) {
                resources = new ArrayList<>();
            }

            for (String paletteLocation : paletteLocations) {
                for (String suffix : paletteSuffixes) {
                    String locationPattern = paletteLocation + suffix;
                    try {
                        // A lookup failure for any pattern aborts the whole auto-deployment with
                        // an UncheckedIOException naming the pattern.
                        Collections.addAll(resources, applicationContext.getResources(locationPattern));

                    } catch (IOException e) {
                        throw new UncheckedIOException("Cannot get resources for location pattern: " + locationPattern, e);
                    }
                }
            }
        }

        if (deploymentResources != null && deploymentResources.length > 0) {
            if (resources == null) {
                resources = new ArrayList<>();
            }
            Collections.addAll(resources, deploymentResources);
        }

        if (resources != null && !resources.isEmpty()) {
            // The strategy is chosen from deploymentMode, and every resource goes under the single
            // deploymentName.
            getAutoDeploymentStrategy(deploymentMode).deployResources(getDeploymentName(), resources.toArray(new Resource[0]), engine);
        }
    }

    @Override
    public String getEngineName() {
        return designEngineName;
    }

    /**
     * Same value as getEngineName.
     */
    public String getDesignEngineName() {
        return designEngineName;
    }

    /**
     * Must be called before the engine is built for the engine to take this name.
     */
    public DesignEngineConfiguration setDesignEngineName(String designEngineName) {
        this.designEngineName = designEngineName;
        return this;
    }

    /**
     * Normalizes the data source so the superclass always holds one aware of Spring transactions,
     * and returns this for chaining.
     */
    @Override
    public DesignEngineConfiguration setDataSource(DataSource dataSource) {
        if (dataSource instanceof TransactionAwareDataSourceProxy) {
            // Not wrapping the datasource if it is already transaction aware
            super.setDataSource(dataSource);

        } else {
            // Wrapping the datasource in a proxy to check if code is executed within a transaction
            // This is detected by checking a threadlocal set by the spring transaction manager
            // The TransactionAwareDataSourceProxy also makes sure that the connections taken are aware of spring transactions
            DataSource proxiedDataSource = new TransactionAwareDataSourceProxy(dataSource);
            super.setDataSource(proxiedDataSource);
        }

        return this;
    }

    public DesignDataManagers getDataManagers() {
        return dataManagers;
    }

    public DesignEntityManagers getEntityManagers() {
        return entityManagers;
    }

    public PaletteDeploymentManager getDeploymentManager() {
        return deploymentManager;
    }

    /**
     * Setting a manager before init() makes initDeploymentManager skip building and wiring one, so
     * the supplied manager must already have its cache, deployers and entity managers.
     */
    public void setDeploymentManager(PaletteDeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
    }

    public PaletteDeployer getPaletteDeployer() {
        return paletteDeployer;
    }

    /**
     * Setting a deployer before init() also makes initDeployers leave the deployers list as it is.
     */
    public void setPaletteDeployer(PaletteDeployer paletteDeployer) {
        this.paletteDeployer = paletteDeployer;
    }

    public int getPaletteDefinitionCacheLimit() {
        return paletteDefinitionCacheLimit;
    }

    /**
     * Only read by initPaletteDefinitionCache, so it has no effect once the cache has been built
     * or set.
     */
    public void setPaletteDefinitionCacheLimit(int paletteDefinitionCacheLimit) {
        this.paletteDefinitionCacheLimit = paletteDefinitionCacheLimit;
    }

    public DeploymentCache<PaletteDefinitionCacheEntry> getPaletteDefinitionCache() {
        return paletteDefinitionCache;
    }

    public void setPaletteDefinitionCache(DeploymentCache<PaletteDefinitionCacheEntry> paletteDefinitionCache) {
        this.paletteDefinitionCache = paletteDefinitionCache;
    }

    public Set<String> getPaletteLocations() {
        return paletteLocations;
    }

    public void addPaletteLocation(String paletteLocation) {
        if (paletteLocation.endsWith("/")) {
            paletteLocations.add(paletteLocation);

        } else {
            paletteLocations.add(paletteLocation + "/");
        }
    }

    /**
     * Replaces the whole set without the trailing-slash normalization that addPaletteLocation
     * applies.
     */
    public void setPaletteLocations(Set<String> paletteLocations) {
        this.paletteLocations = paletteLocations;
    }

    public Map<String, DeploymentServerInfo> getDeploymentServers() {
        return deploymentServers;
    }

    /**
     * Stores the server under the key, replacing any earlier entry with that key.
     */
    public DesignEngineConfiguration addDeploymentServer(String key, DeploymentServerInfo serverInfo) {
        this.deploymentServers.put(key, serverInfo);
        return this;
    }

    /**
     * Replaces the whole map, dropping servers added earlier.
     */
    public DesignEngineConfiguration setDeploymentServers(Map<String, DeploymentServerInfo> deploymentServers) {
        this.deploymentServers = deploymentServers;
        return this;
    }

    public Collection<PluginResourceParser> getPluginResourceParsers() {
        return pluginResourceParsers;
    }

    /**
     * Set before init() so initPluginResourceParsers appends the built-in parsers to this
     * collection rather than a new one.
     */
    public void setPluginResourceParsers(Collection<PluginResourceParser> pluginResourceParsers) {
        this.pluginResourceParsers = pluginResourceParsers;
    }
    
    public String getTokenSigningSecret() {
        return tokenSigningSecret;
    }
    
    public void setTokenSigningSecret(String tokenSigningSecret) {
        this.tokenSigningSecret = tokenSigningSecret;
    }

    public String getTenantWorkspaceUpgradeStrategy() {
        return tenantWorkspaceUpgradeStrategy;
    }

    public void setTenantWorkspaceUpgradeStrategy(String tenantWorkspaceUpgradeStrategy) {
        this.tenantWorkspaceUpgradeStrategy = tenantWorkspaceUpgradeStrategy;
    }

    public DesignRateLimiter getRateLimiter() {
        return rateLimiter;
    }

    public void setRateLimiter(DesignRateLimiter rateLimiter) {
        this.rateLimiter = rateLimiter;
    }
    
    public VariableTypes getVariableTypes() {
        return variableTypes;
    }
    
    /**
     * Set before init() to skip the default types; the MyBatis VariableType handler is then built
     * around this instance.
     */
    public void setVariableTypes(VariableTypes variableTypes) {
        this.variableTypes = variableTypes;
    }

    public ModelService getModelService() {
        return modelService;
    }

    public void setModelService(ModelService modelService) {
        this.modelService = modelService;
    }

    public TemplateModelService getTemplateModelService() {
        return templateModelService;
    }

    public void setTemplateModelService(TemplateModelService templateModelService) {
        this.templateModelService = templateModelService;
    }

    public KnowledgeModelService getKnowledgeModelService() {
        return knowledgeModelService;
    }

    public void setKnowledgeModelService(KnowledgeModelService knowledgeModelService) {
        this.knowledgeModelService = knowledgeModelService;
    }

    public PackageDocumentService getPackageDocumentService() {
        return packageDocumentService;
    }

    public void setPackageDocumentService(PackageDocumentService packageDocumentService) {
        this.packageDocumentService = packageDocumentService;
    }

    public ModelHistoryService getModelHistoryService() {
        return modelHistoryService;
    }

    public void setModelHistoryService(ModelHistoryService modelHistoryService) {
        this.modelHistoryService = modelHistoryService;
    }

    public DesignManagementService getManagementService() {
        return managementService;
    }

    public void setManagementService(DesignManagementService managementService) {
        this.managementService = managementService;
    }


    public CustomComponentService getCustomComponentService() {
        return customComponentService;
    }

    public void setCustomComponentService(CustomComponentService customComponentService) {
        this.customComponentService = customComponentService;
    }

    public PluginService getPluginService() {
        return pluginService;
    }

    public void setPluginService(PluginService pluginService) {
        this.pluginService = pluginService;
    }

    public DesignMigrationService getMigrationService() {
        return migrationService;
    }

    public void setMigrationService(DesignMigrationService migrationService) {
        this.migrationService = migrationService;
    }

    public DesignIdentityService getIdentityService() {
        return identityService;
    }

    public void setIdentityService(DesignIdentityService identityService) {
        this.identityService = identityService;
    }

    public DesignIdentityQueryService getIdentityQueryService() {
        return identityQueryService;
    }

    public void setIdentityQueryService(DesignIdentityQueryService identityQueryService) {
        this.identityQueryService = identityQueryService;
    }

    public ModelingIdentityService getModelingIdentityService() {
        return modelingIdentityService;
    }

    public void setModelingIdentityService(ModelingIdentityService modelingIdentityService) {
        this.modelingIdentityService = modelingIdentityService;
    }

    public PaletteRepositoryService getPaletteRepositoryService() {
        return paletteRepositoryService;
    }

    public void setPaletteRepositoryService(PaletteRepositoryService paletteRepositoryService) {
        this.paletteRepositoryService = paletteRepositoryService;
    }

    public ModelGenerationService getModelGenerationService() {
        return modelGenerationService;
    }

    public void setModelGenerationService(ModelGenerationService modelGenerationService) {
        this.modelGenerationService = modelGenerationService;
    }

    public SharedWorkspaceProvider getSharedWorkspaceProvider() {
        return sharedWorkspaceProvider;
    }

    public void setSharedWorkspaceProvider(SharedWorkspaceProvider sharedWorkspaceProvider) {
        this.sharedWorkspaceProvider = sharedWorkspaceProvider;
    }

    public SystemWorkspaceProvider getSystemWorkspaceProvider() {
        return systemWorkspaceProvider;
    }

    public void setSystemWorkspaceProvider(SystemWorkspaceProvider systemWorkspaceProvider) {
        this.systemWorkspaceProvider = systemWorkspaceProvider;
    }

    public DefaultTenantSharedWorkspaceProvider getDefaultTenantSharedWorkspaceProvider() {
        return defaultTenantSharedWorkspaceProvider;
    }

    public DesignEngineConfiguration setDefaultTenantSharedWorkspaceProvider(DefaultTenantSharedWorkspaceProvider defaultTenantSharedWorkspaceProvider) {
        this.defaultTenantSharedWorkspaceProvider = defaultTenantSharedWorkspaceProvider;
        return this;
    }

    public SharedModelTemplatesWorkspaceProvider getSharedModelTemplatesWorkspaceProvider() {
        return sharedModelTemplatesWorkspaceProvider;
    }

    public DesignEngineConfiguration setSharedModelTemplatesWorkspaceProvider(SharedModelTemplatesWorkspaceProvider sharedModelTemplatesWorkspaceProvider) {
        this.sharedModelTemplatesWorkspaceProvider = sharedModelTemplatesWorkspaceProvider;
        return this;
    }

    public LanguageProvider getLanguageProvider() {
        return languageProvider;
    }

    /**
     * Set before init() to use this provider instead of the "en_us" default; initLanguageProvider
     * still passes it to initService.
     */
    public void setLanguageProvider(LanguageProvider languageProvider) {
        this.languageProvider = languageProvider;
    }

    public ScriptLanguageProvider getScriptLanguageProvider() {
        return scriptLanguageProvider;
    }

    /**
     * Set before init() to replace the default script languages; it is still initialized by
     * initScriptLanguageProvider.
     */
    public void setScriptLanguageProvider(ScriptLanguageProvider scriptLanguageProvider) {
        this.scriptLanguageProvider = scriptLanguageProvider;
    }

    public Map<ModelType, ScopedMigrationService> getScopedMigrationServices() {
        return scopedMigrationServices;
    }

    public void setScopedMigrationServices(Map<ModelType, ScopedMigrationService> scopedMigrationServices) {
        this.scopedMigrationServices = scopedMigrationServices;
    }

    /**
     * Keys the service by its own getModelType, replacing any service already registered for that
     * type; when called before init(), a form or page entry is kept over the built-in one.
     */
    public DesignEngineConfiguration addScopedMigrationService(ScopedMigrationService scopedMigrationService) {
        if (scopedMigrationServices == null) {
            scopedMigrationServices = new EnumMap<>(ModelType.class);
        }

        scopedMigrationServices.put(scopedMigrationService.getModelType(), scopedMigrationService);
        return this;
    }

    public Map<ModelType, ScopedModelExporter> getScopedModelExporters() {
        return scopedModelExporters;
    }

    public void setScopedModelExporters(Map<ModelType, ScopedModelExporter> scopedModelExporters) {
        this.scopedModelExporters = scopedModelExporters;
    }

    /**
     * Replaces any exporter for the type; added before init(), it prevents the built-in exporter
     * for that type from being created.
     */
    public DesignEngineConfiguration addScopedModelExporter(ModelType modelType, ScopedModelExporter modelExporter) {
        if (scopedModelExporters == null) {
            scopedModelExporters = new EnumMap<>(ModelType.class);
        }

        scopedModelExporters.put(modelType, modelExporter);
        return this;
    }

    public List<ScopedModelImporter> getScopedModelImporters() {
        return scopedModelImporters;
    }

    public void setScopedModelImporters(List<ScopedModelImporter> scopedModelImporters) {
        this.scopedModelImporters = scopedModelImporters;
    }

    /**
     * Appends without replacing; called before init(), the importer ends up ahead of the built-in
     * importers in the list.
     */
    public DesignEngineConfiguration addScopedModelImporter(ScopedModelImporter modelImporter) {
        if (scopedModelImporters == null) {
            scopedModelImporters = new ArrayList<>();
        }
        scopedModelImporters.add(modelImporter);
        return this;
    }

    public Map<ModelType, ScopedModelValidator> getScopedModelValidators() {
        return scopedModelValidators;
    }

    /**
     * Sets the model validator for the specific model type, replacing any validator already registered for it
     */
    public DesignEngineConfiguration addScopedModelValidator(ModelType modelType, ScopedModelValidator modelValidator) {
        if (scopedModelValidators == null) {
            scopedModelValidators = new EnumMap<>(ModelType.class);
        }

        scopedModelValidators.put(modelType, modelValidator);
        return this;
    }

    public DesignEngineConfiguration setScopedModelValidators(Map<ModelType, ScopedModelValidator> scopedModelValidators) {
        this.scopedModelValidators = scopedModelValidators;
        return this;
    }

    public Collection<ScopedVariableExtractor> getScopedVariableExtractors() {
        return scopedVariableExtractors;
    }

    /**
     * Appends to the collection; called before init(), the extractor precedes the seven built-in
     * ones.
     */
    public DesignEngineConfiguration addScopedVariableExtractor(ScopedVariableExtractor variableExtractor) {
        if (scopedVariableExtractors == null) {
            scopedVariableExtractors = new ArrayList<>();
        }

        scopedVariableExtractors.add(variableExtractor);
        return this;
    }

    public DesignEngineConfiguration setScopedVariableExtractors(Collection<ScopedVariableExtractor> scopedVariableExtractors) {
        this.scopedVariableExtractors = scopedVariableExtractors;
        return this;
    }

    public ScopedVariableExtractor getPaletteBasedScopedVariableExtractor() {
        return paletteBasedScopedVariableExtractor;
    }

    /**
     * Set before init() so initPaletteBasedScopedVariableExtractor initializes this instance
     * instead of creating the default.
     */
    public DesignEngineConfiguration setPaletteBasedScopedVariableExtractor(ScopedVariableExtractor paletteBasedScopedVariableExtractor) {
        this.paletteBasedScopedVariableExtractor = paletteBasedScopedVariableExtractor;
        return this;
    }

    public Map<String, PaletteVariableExtractor> getPaletteVariableExtractors() {
        return paletteVariableExtractors;
    }

    /**
     * Replaces the map; init() then adds built-in extractors only for types missing from it.
     */
    public DesignEngineConfiguration setPaletteVariableExtractors(Map<String, PaletteVariableExtractor> paletteVariableExtractors) {
        this.paletteVariableExtractors = paletteVariableExtractors;
        return this;
    }

    /**
     * Replaces any extractor already registered under the same getType() value.
     */
    public DesignEngineConfiguration addPaletteVariableExtractor(PaletteVariableExtractor paletteVariableExtractor) {
        if (paletteVariableExtractors == null) {
            paletteVariableExtractors = new LinkedHashMap<>();
        }

        paletteVariableExtractors.put(paletteVariableExtractor.getType(), paletteVariableExtractor);
        return this;
    }

    /**
     * Leaves an existing extractor for the type in place; init() uses this so that extractors
     * added earlier override the built-in ones.
     */
    public DesignEngineConfiguration addPaletteVariableExtractorIfNotExists(PaletteVariableExtractor paletteVariableExtractor) {
        if (paletteVariableExtractors == null) {
            paletteVariableExtractors = new LinkedHashMap<>();
        }

        paletteVariableExtractors.putIfAbsent(paletteVariableExtractor.getType(), paletteVariableExtractor);
        return this;
    }

    public ScopedVariableExtractor getDmnScopedVariableExtractor() {
        return dmnScopedVariableExtractor;
    }

    public DesignEngineConfiguration setDmnScopedVariableExtractor(ScopedVariableExtractor dmnScopedVariableExtractor) {
        this.dmnScopedVariableExtractor = dmnScopedVariableExtractor;
        return this;
    }

    public ScopedVariableExtractor getDataObjectScopedVariableExtractor() {
        return dataObjectScopedVariableExtractor;
    }

    public DesignEngineConfiguration setDataObjectScopedVariableExtractor(ScopedVariableExtractor dataObjectScopedVariableExtractor) {
        this.dataObjectScopedVariableExtractor = dataObjectScopedVariableExtractor;
        return this;
    }

    public ScopedVariableExtractor getDataDictionaryScopedVariableExtractor() {
        return dataDictionaryScopedVariableExtractor;
    }

    public DesignEngineConfiguration setDataDictionaryScopedVariableExtractor(ScopedVariableExtractor dataDictionaryScopedVariableExtractor) {
        this.dataDictionaryScopedVariableExtractor = dataDictionaryScopedVariableExtractor;
        return this;
    }

    public ScopedVariableExtractor getAppScopedVariableExtractor() {
        return appScopedVariableExtractor;
    }

    public DesignEngineConfiguration setAppScopedVariableExtractor(ScopedVariableExtractor appScopedVariableExtractor) {
        this.appScopedVariableExtractor = appScopedVariableExtractor;
        return this;
    }

    public ScopedVariableExtractor getPluginScopedVariableExtractor() {
        return pluginScopedVariableExtractor;
    }

    public DesignEngineConfiguration setPluginScopedVariableExtractor(ScopedVariableExtractor pluginScopedVariableExtractor) {
        this.pluginScopedVariableExtractor = pluginScopedVariableExtractor;
        return this;
    }

    public ScopedVariableExtractor getAgentScopedVariableExtractor() {
        return agentScopedVariableExtractor;
    }

    public DesignEngineConfiguration setAgentScopedVariableExtractor(ScopedVariableExtractor agentScopedVariableExtractor) {
        this.agentScopedVariableExtractor = agentScopedVariableExtractor;
        return this;
    }

    public ModelExportInterceptor getModelExportInterceptor() {
        return modelExportInterceptor;
    }

    public void setModelExportInterceptor(ModelExportInterceptor modelExportInterceptor) {
        this.modelExportInterceptor = modelExportInterceptor;
    }

    public AppPublishConfigurationManager getAppPublishConfigurationManager() {
        return appPublishConfigurationManager;
    }

    public void setAppPublishConfigurationManager(AppPublishConfigurationManager appPublishConfigurationManager) {
        this.appPublishConfigurationManager = appPublishConfigurationManager;
    }

    public Collection<ModelType> getQueryMainRootModelTypes() {
        return queryMainRootModelTypes;
    }

    public DesignEngineConfiguration setQueryMainRootModelTypes(Collection<ModelType> queryMainRootModelTypes) {
        this.queryMainRootModelTypes = queryMainRootModelTypes;
        return this;
    }

    public Collection<ModelType> getQueryMainRootIgnoreParentModelTypes() {
        return queryMainRootIgnoreParentModelTypes;
    }

    public DesignEngineConfiguration setQueryMainRootIgnoreParentModelTypes(Collection<ModelType> queryMainRootIgnoreParentModelTypes) {
        this.queryMainRootIgnoreParentModelTypes = queryMainRootIgnoreParentModelTypes;
        return this;
    }

    public Collection<ModelType> getQueryMainModelTypes() {
        return queryMainModelTypes;
    }

    public DesignEngineConfiguration setQueryMainModelTypes(Collection<ModelType> queryMainModelTypes) {
        this.queryMainModelTypes = queryMainModelTypes;
        return this;
    }

    public DesignPasswordEncoder getPasswordEncoder() {
        return passwordEncoder;
    }

    public void setPasswordEncoder(DesignPasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    public DesignPasswordEncoder getAccessTokenEncoder() {
        return accessTokenEncoder;
    }

    public void setAccessTokenEncoder(DesignPasswordEncoder accessTokenEncoder) {
        this.accessTokenEncoder = accessTokenEncoder;
    }

    public FlowableHttpClient getRemoteFlowableHttpClient() {
        return remoteFlowableHttpClient;
    }

    public void setRemoteFlowableHttpClient(FlowableHttpClient remoteFlowableHttpClient) {
        this.remoteFlowableHttpClient = remoteFlowableHttpClient;
    }

    public DesignRemoteWorkProperties getRemoteWorkProperties() {
        return remoteWorkProperties;
    }

    public void setRemoteWorkProperties(DesignRemoteWorkProperties remoteWorkProperties) {
        this.remoteWorkProperties = remoteWorkProperties;
    }

    public ModelReferenceExtractorService getModelReferenceExtractorService() {
        return modelReferenceExtractorService;
    }

    public void setModelReferenceExtractorService(ModelReferenceExtractorService modelReferenceExtractorService) {
        this.modelReferenceExtractorService = modelReferenceExtractorService;
    }

    public ModelContentCreatorService getModelContentCreatorService() {
        return modelContentCreatorService;
    }

    public void setModelContentCreatorService(ModelContentCreatorService modelContentCreatorService) {
        this.modelContentCreatorService = modelContentCreatorService;
    }

    public ModelLockingService getModelLockingService() {
        return modelLockingService;
    }

    public void setModelLockingService(ModelLockingService modelLockingService) {
        this.modelLockingService = modelLockingService;
    }

    public ModelLockingSettings getModelLockingSettings() {
        return modelLockingSettings;
    }

    public void setModelLockingSettings(ModelLockingSettings modelLockingSettings) {
        this.modelLockingSettings = modelLockingSettings;
    }

    public AppUnDeployer getAppUnDeployer() {
        return appUnDeployer;
    }

    public void setAppUnDeployer(AppUnDeployer appUnDeployer) {
        this.appUnDeployer = appUnDeployer;
    }

    public DeploymentTenantProvider getDeploymentTenantProvider() {
        return deploymentTenantProvider;
    }

    /**
     * Set before init() to replace the default provider, which returns the configured tenant id
     * unchanged.
     */
    public void setDeploymentTenantProvider(DeploymentTenantProvider deploymentTenantProvider) {
        this.deploymentTenantProvider = deploymentTenantProvider;
    }

    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Must be set before init(), since both the transaction interceptor and the transaction
     * context factory depend on it.
     */
    public void setTransactionManager(PlatformTransactionManager transactionManager) {
        this.transactionManager = transactionManager;
    }

    public Integer getTransactionSynchronizationAdapterOrder() {
        return transactionSynchronizationAdapterOrder;
    }

    public void setTransactionSynchronizationAdapterOrder(Integer transactionSynchronizationAdapterOrder) {
        this.transactionSynchronizationAdapterOrder = transactionSynchronizationAdapterOrder;
    }

    public String getDeploymentName() {
        return deploymentName;
    }

    public void setDeploymentName(String deploymentName) {
        this.deploymentName = deploymentName;
    }

    public Resource[] getDeploymentResources() {
        return deploymentResources;
    }

    public void setDeploymentResources(Resource[] deploymentResources) {
        this.deploymentResources = deploymentResources;
    }

    public String getDeploymentMode() {
        return deploymentMode;
    }

    public void setDeploymentMode(String deploymentMode) {
        this.deploymentMode = deploymentMode;
    }

    public int getPalettePresentationCacheSize() {
        return palettePresentationCacheSize;
    }

    public DesignEngineConfiguration setPalettePresentationCacheSize(int palettePresentationCacheSize) {
        this.palettePresentationCacheSize = palettePresentationCacheSize;
        return this;
    }

    /**
     * The Spring application context.
     */
    public ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Returns the first strategy in list order whose handlesMode accepts the mode; when none does,
     * a new DefaultAutoDeploymentStrategy is returned, so an unknown mode still deploys with the
     * default behavior.
     */
    protected AutoDeploymentStrategy<DesignEngine> getAutoDeploymentStrategy(String mode) {
        for (AutoDeploymentStrategy<DesignEngine> strategy : deploymentStrategies) {
            if (strategy.handlesMode(mode)) {
                return strategy;
            }
        }
        return new DefaultAutoDeploymentStrategy();
    }

    /**
     * Under the lifecycle lock, deploys resources for every recorded engine once and then marks
     * the configuration running; a second start() without a stop does nothing. If a deployment
     * throws, running stays false and a later start() retries.
     */
    @Override
    public void start() {
        synchronized (lifeCycleMonitor) {
            if (!isRunning()) {
                enginesBuild.forEach(engine -> autoDeployResources(DesignEngines.getDesignEngine(engine)));
                running = true;
            }
        }
    }

    /**
     * Only clears the running flag under the lock; deployed resources stay, and the next start()
     * deploys again.
     */
    @Override
    public void stop() {
        synchronized (lifeCycleMonitor) {
            running = false;
        }
    }

    /**
     * Reads the volatile flag without the lock, so it reflects the latest start() or stop()
     * without blocking.
     */
    @Override
    public boolean isRunning() {
        return running;
    }
}
