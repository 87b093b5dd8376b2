/*
 * Spring Boot auto-configuration that builds the design engine and publishes its services as
 * beans. The `designEngineConfiguration` method turns the bound design, modeling and security
 * properties plus optional beans (validators, language providers, password encoder, deployment
 * tenant provider) into a `DesignEngineConfiguration`. `designEngine` wraps that configuration in
 * a `DesignEngineFactoryBean` after running every ordered configuration consumer. Each service
 * bean then reads its service from the resulting `DesignEngine`. Nested classes supply Spring
 * Security based password encoding and a deployment tenant provider that can map a model's tenant
 * id or workspace key to a deployment tenant.
 */
package com.jalvibex.autoconfigure.design;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.autoconfigure.design.condition.ConditionalOnDesignEngine;
import com.jalvibex.autoconfigure.design.http.CustomizableHttpClient;
import com.jalvibex.autoconfigure.design.idm.DefaultAdminUserCreator;
import com.jalvibex.autoconfigure.design.properties.FlowableDesignModelingProperties;
import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;
import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties.DeploymentConfiguration;
import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties.RemoteAuthentication;
import com.jalvibex.autoconfigure.design.remote.RemoteHttpClientHttpRequestCustomizer;
import com.jalvibex.autoconfigure.design.remote.RemoteHttpClientHttpRequestCustomizerProvider;
import com.jalvibex.autoconfigure.design.sandbox.DesignBucket4jRateLimitConfiguration;
import com.jalvibex.autoconfigure.design.sandbox.DesignRateLimitProperties;
import com.jalvibex.autoconfigure.design.security.FlowableDesignSecurityProperties;
import com.jalvibex.autoconfigure.design.system.SystemModelsAutoDeployer;
import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentService;
import com.jalvibex.design.engine.api.generation.ModelGenerationService;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.management.DesignManagementService;
import com.jalvibex.design.engine.api.migration.DesignMigrationService;
import com.jalvibex.design.engine.api.plugin.PluginService;
import com.jalvibex.design.engine.api.runtime.DeploymentTenantProvider;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.runtime.ModelingIdentityService;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentService;
import com.jalvibex.design.engine.api.runtime.knowledge.KnowledgeModelService;
import com.jalvibex.design.engine.api.runtime.template.TemplateModelService;
import com.jalvibex.design.engine.impl.data.ScopedVariableExtractor;
import com.jalvibex.design.engine.impl.data.palette.PaletteVariableExtractor;
import com.jalvibex.design.engine.impl.deployment.DeploymentServerInfo;
import com.jalvibex.design.engine.impl.idm.DesignPasswordEncoder;
import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.design.engine.impl.language.LanguageProviderImpl;
import com.jalvibex.design.engine.impl.management.DefaultTenantSharedWorkspaceProviderImpl;
import com.jalvibex.design.engine.impl.management.SharedModelTemplatesWorkspaceProviderImpl;
import com.jalvibex.design.engine.impl.management.SharedWorkspaceProviderImpl;
import com.jalvibex.design.engine.impl.management.SystemWorkspaceProviderImpl;
import com.jalvibex.design.engine.impl.migration.AppRelationMigrationScriptEngineLifecycleListener;
import com.jalvibex.design.engine.impl.script.ScriptLanguageProvider;
import com.jalvibex.design.engine.impl.script.ScriptLanguageProviderImpl;
import com.jalvibex.design.engine.impl.validation.AgentScopedValidator;
import com.jalvibex.design.engine.impl.validation.BpmnScopedValidator;
import com.jalvibex.design.engine.impl.validation.ChannelScopedValidator;
import com.jalvibex.design.engine.impl.validation.CmmnScopedValidator;
import com.jalvibex.design.engine.impl.validation.DataDictionaryScopedValidator;
import com.jalvibex.design.engine.impl.validation.EventScopedValidator;
import com.jalvibex.design.engine.impl.validation.FormScopedValidator;
import com.jalvibex.design.engine.impl.validation.QueryScopedValidator;
import com.jalvibex.design.engine.impl.validation.SequenceScopedValidator;
import com.jalvibex.design.engine.impl.validation.ServiceScopedValidator;
import com.jalvibex.design.engine.impl.validation.SlaScopedValidator;
import com.jalvibex.design.engine.spring.DesignEngineFactoryBean;
import com.jalvibex.palette.api.PaletteRepositoryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.validation.CaseValidator;
import org.flowable.cmmn.validation.CaseValidatorFactory;
import org.flowable.cmmn.validation.CaseValidatorImpl;
import org.flowable.common.engine.api.delegate.event.FlowableEventDispatcher;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.client.FlowableHttpClient;
import org.flowable.validation.ProcessValidator;
import org.flowable.validation.ProcessValidatorFactory;
import org.flowable.validation.ProcessValidatorImpl;
import org.flowable.validation.validator.ValidatorSet;
import org.flowable.validation.validator.impl.ServiceTaskValidator;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.security.crypto.argon2.Argon2PasswordEncoder;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.util.Assert;

/**
 * Ordering is given by class name, so this configuration can be declared after that
 * auto-configuration without referencing its class; the imported classes add rate limiting, remote
 * HTTP customizer and expression beans alongside it.
 */
@AutoConfiguration(afterName = "org.springframework.boot.security.oauth2.client.autoconfigure.OAuth2ClientAutoConfiguration")
@ConditionalOnDesignEngine
@EnableConfigurationProperties({ DesignRateLimitProperties.class, FlowableDesignProperties.class, FlowableDesignModelingProperties.class, FlowableDesignSecurityProperties.class })
@Import({ DesignBucket4jRateLimitConfiguration.class, DesignRemoteHttpCustomizerConfiguration.class, DesignExpressionsConfiguration.class })
public class DesignEngineAutoConfiguration {

    // The bound property objects are injected once through the constructor and read by the bean
    // methods below. They are never modified here.
    protected final FlowableDesignProperties designProperties;
    protected final FlowableDesignModelingProperties designModelingProperties;
    protected final FlowableDesignSecurityProperties securityProperties;

    public DesignEngineAutoConfiguration(FlowableDesignProperties designProperties, FlowableDesignModelingProperties designModelingProperties,
            FlowableDesignSecurityProperties securityProperties) {
        this.designProperties = designProperties;
        this.designModelingProperties = designModelingProperties;
        this.securityProperties = securityProperties;
    }

    // Backs off completely when the application defines its own `DesignEngineConfiguration`, in
    // which case none of the property mapping below is applied.
    @Bean
    @ConditionalOnMissingBean
    public DesignEngineConfiguration designEngineConfiguration(
            DataSource dataSource,
            PlatformTransactionManager transactionManager,
            FlowableHttpClient remoteHttpClient,
            ProcessValidator processValidator,
            CaseValidator caseValidator,
            RemoteHttpClientHttpRequestCustomizerProvider remoteHttpClientHttpRequestCustomizerProvider,
            ObjectProvider<RemoteHttpClientHttpRequestCustomizer> remoteHttpClientHttpRequestCustomizers,
            ObjectProvider<ObjectMapper> objectMapperProvider,
            ObjectProvider<LanguageProvider> languageProvider,
            ObjectProvider<ScriptLanguageProvider> scriptLanguageProvider,
            ObjectProvider<PaletteVariableExtractor> paletteVariableExtractors,
            ObjectProvider<ScopedVariableExtractor> scopedVariableExtractors,
            ObjectProvider<DeploymentTenantProvider> deploymentTenantProvider,
            ObjectProvider<DesignPasswordEncoder> designPasswordEncoder
    ) {
        // The fresh configuration carries the engine's built-in defaults, which the following
        // lines read back as fallbacks.
        DesignEngineConfiguration engineConfiguration = new DesignEngineConfiguration();

        engineConfiguration.setTransactionManager(transactionManager);

        engineConfiguration.setDataSource(dataSource);
        // `defaultIfBlank` keeps the engine default for a null, empty or whitespace-only property.
        // For example, a table prefix of "  " leaves the engine's own prefix unchanged. The same
        // rule applies to schema, schema update, catalog and database type.
        engineConfiguration.setDatabaseTablePrefix(StringUtils.defaultIfBlank(designProperties.getDatabaseTablePrefix(), engineConfiguration.getDatabaseTablePrefix()));
        engineConfiguration.setDatabaseSchema(StringUtils.defaultIfBlank(designProperties.getDatabaseSchema(), engineConfiguration.getDatabaseSchema()));
        engineConfiguration.setDatabaseSchemaUpdate(StringUtils.defaultIfBlank(designProperties.getDatabaseSchemaUpdate(), engineConfiguration.getDatabaseSchemaUpdate()));
        engineConfiguration.setDatabaseCatalog(StringUtils.defaultIfBlank(designProperties.getDatabaseCatalog(), engineConfiguration.getDatabaseCatalog()));
        engineConfiguration.setDatabaseType(StringUtils.defaultIfBlank(designProperties.getDatabaseType(), engineConfiguration.getDatabaseType()));

        // The `ObjectMapper` is only replaced when the context offers one; otherwise the engine
        // keeps its own.
        objectMapperProvider.ifAvailable(engineConfiguration::setObjectMapper);

        // Customizer beans are collected in their `@Order`/`Ordered` sequence. The customizer
        // built from the `remote.authentication` settings is appended afterwards, so it always
        // sits last in the list wrapped by `CustomizableHttpClient` around the injected client.
        List<Function<HttpRequest, HttpRequest>> remoteHttpRequestCustomizers = remoteHttpClientHttpRequestCustomizers.orderedStream()
                .map(customizer -> (Function<HttpRequest, HttpRequest>) customizer::customize)
                .collect(Collectors.toList());
        remoteHttpRequestCustomizers.add(remoteHttpClientHttpRequestCustomizerProvider.getHttpRequestCustomizer(
                                                 designProperties.getRemote().getAuthentication()));
        FlowableHttpClient httpClient = new CustomizableHttpClient(remoteHttpClient, remoteHttpRequestCustomizers);
        engineConfiguration.setRemoteFlowableHttpClient(httpClient);

        // Each base URL comes from a `determine…` method on the remote properties rather than a
        // plain getter. The engine's remote work properties therefore receive the derived values.
        engineConfiguration.getRemoteWorkProperties().setBasePlatformApiUrl(designProperties.getRemote().determinePlatformApiUrl());
        engineConfiguration.getRemoteWorkProperties().setBaseIdmApiUrl(designProperties.getRemote().determineIdmApiUrl());
        engineConfiguration.getRemoteWorkProperties().setBaseTutorialApiUrl(designProperties.getRemote().determineTutorialApiUrl());
        engineConfiguration.getRemoteWorkProperties().setBaseServiceRegistryApiUrl(designProperties.getRemote().determineServiceRegistryApiUrl());
        engineConfiguration.getRemoteWorkProperties().setBaseAgentApiUrl(designProperties.getRemote().determineAgentApiUrl());

        // Normally satisfied by the `languageProvider` and `scriptLanguageProvider` beans of this
        // class, unless the application supplies its own.
        languageProvider.ifAvailable(engineConfiguration::setLanguageProvider);
        scriptLanguageProvider.ifAvailable(engineConfiguration::setScriptLanguageProvider);

        // Extractors are registered in bean order, so the engine sees them in the same sequence as
        // their `@Order` values.
        paletteVariableExtractors.orderedStream().forEach(engineConfiguration::addPaletteVariableExtractor);
        scopedVariableExtractors.orderedStream().forEach(engineConfiguration::addScopedVariableExtractor);

        // Base palette locations are added first and additional locations after them, so the
        // additional ones always follow in the engine's palette location list. Only the additional
        // list is checked for null.
        for (String paletteLocation : designProperties.getPaletteLocations()) {
            engineConfiguration.addPaletteLocation(paletteLocation);
        }

        if (designProperties.getAdditionalPaletteLocations() != null) {
            for (String additionalPaletteLocation : designProperties.getAdditionalPaletteLocations()) {
                engineConfiguration.addPaletteLocation(additionalPaletteLocation);
            }
        }

        // Present when `PasswordEncoderConfiguration` is active or the application defines its own
        // `DesignPasswordEncoder`; otherwise the engine keeps its default.
        designPasswordEncoder.ifAvailable(engineConfiguration::setPasswordEncoder);

        // With multi-tenancy on, the engine falls back to the default tenant. The default tenant
        // value is only overridden when a non-empty id is configured, so an empty id keeps the
        // engine's built-in value.
        if (designProperties.isMultiTenantEnabled()) {
            engineConfiguration.setFallbackToDefaultTenant(true);
            if (designProperties.getTenant() != null && StringUtils.isNotEmpty(designProperties.getTenant().getDefaultTenantId())) {
                engineConfiguration.setDefaultTenantValue(designProperties.getTenant().getDefaultTenantId());
            }
        }

        // Only the `MULTI_TENANT` strategy changes the engine setting; any other strategy leaves
        // the engine's default upgrade strategy in place.
        if (FlowableDesignProperties.TenantWorkspaceUpgradeStrategy.MULTI_TENANT == designProperties.getTenantWorkspaceUpgradeStrategy()) {
            engineConfiguration.setTenantWorkspaceUpgradeStrategy("multiTenant");
        }

        // Each of the four workspace providers below is installed only when its key property is
        // set. A missing or empty key leaves that provider unset on the engine. Each provider
        // receives the engine configuration it is registered on.
        if (designProperties.getSharedWorkspaceKeys() != null && !designProperties.getSharedWorkspaceKeys().isEmpty()) {
            DefaultTenantSharedWorkspaceProviderImpl sharedWorkspaceProvider = new DefaultTenantSharedWorkspaceProviderImpl(engineConfiguration);
            sharedWorkspaceProvider.setSharedWorkspaceKeys(designProperties.getSharedWorkspaceKeys());
            engineConfiguration.setDefaultTenantSharedWorkspaceProvider(sharedWorkspaceProvider);
        }

        if (StringUtils.isNotEmpty(designProperties.getModelTemplates().getWorkspaceKey())) {
            SharedModelTemplatesWorkspaceProviderImpl workspaceProvider = new SharedModelTemplatesWorkspaceProviderImpl(engineConfiguration);
            workspaceProvider.setModelTemplatesWorkspaceKey(designProperties.getModelTemplates().getWorkspaceKey());
            engineConfiguration.setSharedModelTemplatesWorkspaceProvider(workspaceProvider);
        }

        if (StringUtils.isNotEmpty(designProperties.getSystemWorkspaceKey())) {
            SystemWorkspaceProviderImpl systemWorkspaceProvider = new SystemWorkspaceProviderImpl(engineConfiguration);
            systemWorkspaceProvider.setSystemWorkspaceKey(designProperties.getSystemWorkspaceKey());
            engineConfiguration.setSystemWorkspaceProvider(systemWorkspaceProvider);
        }

        if (StringUtils.isNotEmpty(designProperties.getDefaultSharedWorkspaceKey())) {
            SharedWorkspaceProviderImpl sharedWorkspaceProvider = new SharedWorkspaceProviderImpl(engineConfiguration);
            sharedWorkspaceProvider.setSharedWorkspaceKey(designProperties.getDefaultSharedWorkspaceKey());
            engineConfiguration.setSharedWorkspaceProvider(sharedWorkspaceProvider);
        }

        // The default deployment server is always registered under `DEFAULT_KEY`, even when its
        // name or URLs are not configured.
        DeploymentServerInfo defaultDeploymentServerInfo = DeploymentServerInfo.create(designProperties.getDeploymentApiName(), designProperties.getDeploymentApiUrl(),
                designProperties.getUndeploymentApiUrl(), designProperties.getDeploymentApiTenantId());
        // Authentication falls back in a chain: the default deployment API authentication first,
        // then the general `remote.authentication`.
        RemoteAuthentication defaultDeploymentApiAuthentication = designProperties.getDeploymentApiAuthentication();
        if (defaultDeploymentApiAuthentication == null) {
            defaultDeploymentApiAuthentication = designProperties.getRemote().getAuthentication();
        }
        defaultDeploymentServerInfo.setRequestCustomizer(
                remoteHttpClientHttpRequestCustomizerProvider.getHttpRequestCustomizer(defaultDeploymentApiAuthentication));
        engineConfiguration.addDeploymentServer(DeploymentServerInfo.DEFAULT_KEY, defaultDeploymentServerInfo);

        // Every entry in the deployment map becomes an extra server keyed by its map key, with its
        // own order. For example, an entry "staging" without its own authentication reuses
        // `defaultDeploymentApiAuthentication`, which may itself be the remote authentication.
        if (designProperties.getDeployment() != null) {
            for (Entry<String, DeploymentConfiguration> entry : designProperties.getDeployment().entrySet()) {
                DeploymentConfiguration deploymentConfiguration = entry.getValue();
                DeploymentServerInfo serverInfo = DeploymentServerInfo.create(deploymentConfiguration.getName(), deploymentConfiguration.getDeploymentApiUrl(),
                        deploymentConfiguration.getUndeploymentApiUrl(), deploymentConfiguration.getDeploymentApiTenantId());
                serverInfo.setOrder(deploymentConfiguration.getOrder());
                engineConfiguration.addDeploymentServer(entry.getKey(), serverInfo);

                RemoteAuthentication serverInfoAuthentication = deploymentConfiguration.getDeploymentApiAuthentication();
                if (serverInfoAuthentication == null) {
                    serverInfoAuthentication = defaultDeploymentApiAuthentication;
                }
                serverInfo.setRequestCustomizer(remoteHttpClientHttpRequestCustomizerProvider.getHttpRequestCustomizer(serverInfoAuthentication));
            }
        }

        // Locking settings are copied verbatim, so disabling locking while keeping
        // auto-lock-on-create passes both values through unchanged.
        engineConfiguration.getModelLockingSettings().setEnabled(designProperties.getModelLocking().isEnabled());
        engineConfiguration.getModelLockingSettings().setAutoLockOnCreate(designProperties.getModelLocking().isAutoLockOnCreate());

        // One scoped validator per model type. BPMN and CMMN validation delegate to the
        // `ProcessValidator` and `CaseValidator` beans, so custom validator sets added to those
        // beans also apply here. Form and query validators need the engine configuration itself.
        engineConfiguration.addScopedModelValidator(ModelType.bpmn, new BpmnScopedValidator(processValidator, engineConfiguration));
        engineConfiguration.addScopedModelValidator(ModelType.cmmn, new CmmnScopedValidator(caseValidator, engineConfiguration));
        engineConfiguration.addScopedModelValidator(ModelType.form, new FormScopedValidator(engineConfiguration));
        engineConfiguration.addScopedModelValidator(ModelType.agent, new AgentScopedValidator());
        engineConfiguration.addScopedModelValidator(ModelType.channel, new ChannelScopedValidator());
        engineConfiguration.addScopedModelValidator(ModelType.dataDictionary, new DataDictionaryScopedValidator());
        engineConfiguration.addScopedModelValidator(ModelType.event, new EventScopedValidator());
        engineConfiguration.addScopedModelValidator(ModelType.service, new ServiceScopedValidator());
        engineConfiguration.addScopedModelValidator(ModelType.sla, new SlaScopedValidator());
        engineConfiguration.addScopedModelValidator(ModelType.sequence, new SequenceScopedValidator());
        engineConfiguration.addScopedModelValidator(ModelType.query, new QueryScopedValidator(engineConfiguration));

        // Filled by one of the two conditional tenant-provider beans below, depending on
        // `deployment-tenant-source`, or by an application bean; without any of them no provider
        // is set.
        deploymentTenantProvider.ifAvailable(engineConfiguration::setDeploymentTenantProvider);

        // An empty or missing secret leaves the engine without a token signing secret. A non-empty
        // secret must be at least 32 characters: a 20-character value fails startup with a message
        // reporting length 20.
        String tokenSigningSecret = securityProperties.getAccessToken().getSigningSecret();
        if (StringUtils.isNotEmpty(tokenSigningSecret)) {
            int tokenSigningSecretLength = tokenSigningSecret.length();
            Assert.state(tokenSigningSecretLength > 31, "tokenSigningSecret is not correctly defined. It should be at least 32 characters, "
                    + "but was " + tokenSigningSecretLength + ". You need to configure the application correctly and restart.");

            engineConfiguration.setTokenSigningSecret(tokenSigningSecret);
        }

        // The app relation migration listener is registered only when the migration flag asks for
        // the script to run.
        if (designProperties.getMigration().isRunAppRelationScript()) {
            engineConfiguration.addEngineLifecycleListener(new AppRelationMigrationScriptEngineLifecycleListener());
        }

        return engineConfiguration;
    }

    // This and the following service beans all depend on the `DesignEngine` produced by the
    // factory bean, so none exists before the engine has been built from
    // `designEngineConfiguration`.
    @Bean
    public ModelService modelEngineService(DesignEngine engine) {
        return engine.getModelService();
    }

    @Bean
    public TemplateModelService templateModelEngineService(DesignEngine engine) {
        return engine.getTemplateModelService();
    }

    @Bean
    public KnowledgeModelService knowledgeModelService(DesignEngine engine) {
        return engine.getKnowledgeModelService();
    }

    @Bean
    public ModelHistoryService modelHistoryEngineService(DesignEngine engine) {
        return engine.getModelHistoryService();
    }

    @Bean
    public DesignManagementService designManagementService(DesignEngine engine) {
        return engine.getManagementService();
    }

    @Bean
    public CustomComponentService customComponentService(DesignEngine engine) {
        return engine.getCustomComponentService();
    }

    @Bean
    public PluginService pluginService(DesignEngine engine) {
        return engine.getPluginService();
    }

    @Bean
    public DesignMigrationService designMigrationService(DesignEngine engine) {
        return engine.getMigrationService();
    }

    @Bean
    public DesignIdentityService designIdentityService(DesignEngine engine) {
        return engine.getIdentityService();
    }

    @Bean
    public DesignIdentityQueryService designIdentityQueryService(DesignEngine engine) {
        return engine.getIdentityQueryService();
    }

    @Bean
    public ModelingIdentityService modelingIdentityService(DesignEngine designEngine) {
        return designEngine.getModelingIdentityService();
    }

    @Bean
    public PaletteRepositoryService paletteRepositoryService(DesignEngine designEngine) {
        return designEngine.getPaletteRepositoryService();
    }

    // The dispatcher is taken from the engine's configuration and exposed as a bean.
    // `eventListenerRegistrar` consumes it to attach listener beans.
    @Bean
    public FlowableEventDispatcher flowableEventDispatcher(DesignEngine designEngine) {
        return designEngine.getEngineConfiguration().getEventDispatcher();
    }

    @Bean
    public PackageDocumentService packageDocumentService(DesignEngine designEngine) {
        return designEngine.getPackageDocumentService();
    }

    @Bean
    public ModelGenerationService modelGenerationService(DesignEngine designEngine) {
        return designEngine.getModelGenerationService();
    }

    // Every `Consumer` of the configuration, including `accessTokenPasswordEncoderConfigurer` when
    // active, runs here in bean order. Their changes are therefore made before the factory bean
    // builds the engine. Returning the factory bean makes Spring expose the engine it creates as
    // the `DesignEngine` bean.
    @Bean
    public DesignEngineFactoryBean designEngine(
            DesignEngineConfiguration designEngineConfiguration,
            ObjectProvider<Consumer<? super DesignEngineConfiguration>> designConfigurers) {
        DesignEngineFactoryBean factory = new DesignEngineFactoryBean();
        factory.setEngineConfiguration(designEngineConfiguration);

        designConfigurers.orderedStream().forEach(configurer -> configurer.accept(designEngineConfiguration));

        return factory;
    }

    // Hands the dispatcher and all `FlowableEventListener` beans to the registrar, which is the
    // link between listener beans and the engine's events.
    @Bean
    public EventListenerRegistrar eventListenerRegistrar(FlowableEventDispatcher eventDispatcher, ObjectProvider<FlowableEventListener> flowableEventListeners) {
        return new EventListenerRegistrar(eventDispatcher, flowableEventListeners);
    }

    // Startup fails when the primary language code is null, empty or whitespace only. Secondary
    // codes are trimmed, so a list such as "en, de" bound as ["en", " de"] becomes ["en", "de"].
    @Bean
    public LanguageProvider languageProvider() {
        String primaryLanguageCode = designProperties.getPrimaryLanguageCode();
        Assert.hasText(primaryLanguageCode, "primaryLanguageCode has to be defined");

        Collection<String> secondaryLanguageCodesList = designProperties.getSecondaryLanguageCodes().stream()
                .map(String::trim)
                .collect(Collectors.toList());

        return new LanguageProviderImpl(primaryLanguageCode, secondaryLanguageCodesList);

    }

    // The configured scripting language names are passed to the provider exactly as bound, without
    // trimming or checks.
    @Bean
    public ScriptLanguageProvider scriptLanguageProvider() {
        Collection<String> scriptingLanguages = designProperties.getScriptingLanguages();
        return new ScriptLanguageProviderImpl(scriptingLanguages);
    }

    // Active when `flowable.design.idm.service-type` is "default" or absent; any other value
    // disables default admin user creation.
    @Bean
    @ConditionalOnProperty(prefix = "flowable.design.idm", name = "service-type", havingValue = "default", matchIfMissing = true)
    public DefaultAdminUserCreator defaultAdminUserCreator(DesignIdentityQueryService identityQueryService, DesignIdentityService identityService) {
        return new DefaultAdminUserCreator(identityQueryService, identityService, designProperties);
    }

    @Bean
    @ConditionalOnProperty(prefix = "flowable.design", name = "deploy-system-models", havingValue = "true", matchIfMissing = true)
    public SystemModelsAutoDeployer designSystemModelsAutoDeployer(ModelService modelService, DesignManagementService managementService, ResourcePatternResolver resourcePatternResolver)
            throws IOException {

        // The system workspace key and tenant set are passed along unchanged; the deployer
        // receives all collected resources from base and additional locations together.
        String systemWorkspaceKey = designProperties.getSystemWorkspaceKey();
        Set<String> systemWorkspaceTenants = designProperties.getSystemWorkspaceTenants();

        Collection<Resource> resources = new ArrayList<>();
        for (String location : designProperties.getSystemModelsLocations()) {
            Collections.addAll(resources, resourcePatternResolver.getResources(location + "*.event"));
        }
        if (designProperties.getAdditionalSystemModelLocations() != null) {
            for (String location : designProperties.getAdditionalSystemModelLocations()) {
                Collections.addAll(resources, resourcePatternResolver.getResources(location + "*.event"));
            }
        }

        return new SystemModelsAutoDeployer(modelService, managementService, systemWorkspaceKey, systemWorkspaceTenants, resources);
    }

    // Selected when `deployment-tenant-source` equals "model-tenant-id". The model's tenant id
    // becomes the fallback when no mapping matches.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "flowable.design", name = "deployment-tenant-source", havingValue = "model-tenant-id")
    public DeploymentTenantProvider modelTenantDeploymentTenantProvider(FlowableDesignProperties properties) {
        return new DeploymentSourceDeploymentTenantProvider(BaseModel::getTenantId, properties.getDeploymentTenantMapping(), true);
    }

    // Selected when `deployment-tenant-source` equals "model-workspace-key". Unmapped workspace
    // keys fall back to the configured tenant instead of the key itself.
    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "flowable.design", name = "deployment-tenant-source", havingValue = "model-workspace-key")
    public DeploymentTenantProvider modelWorkspaceDeploymentTenantProvider(FlowableDesignProperties properties) {
        return new DeploymentSourceDeploymentTenantProvider(BaseModel::getWorkspaceKey, properties.getDeploymentTenantMapping(), false);
    }

    // Starts from the default validator sets built by `ProcessValidatorFactory`, using the custom
    // service task validator if one bean exists (null otherwise). Any extra `ValidatorSet` beans
    // are then appended in bean order, so they run after the defaults.
    @Bean
    @ConditionalOnMissingBean
    public ProcessValidator flowableProcessValidator(ObjectProvider<ValidatorSet> validatorSets, ObjectProvider<ServiceTaskValidator> serviceTaskValidator) {
        ProcessValidatorImpl validator = new ProcessValidatorImpl();
        ProcessValidatorFactory processValidatorFactory = new ProcessValidatorFactory();
        processValidatorFactory.setCustomServiceTaskValidator(serviceTaskValidator.getIfAvailable());
        processValidatorFactory.createDefaultProcessValidator().getValidatorSets().forEach(validator::addValidatorSet);
        validatorSets.orderedStream().forEach(validator::addValidatorSet);
        return validator;
    }

    // Same scheme for CMMN: default case validator sets first, then extra CMMN `ValidatorSet`
    // beans in bean order.
    @Bean
    @ConditionalOnMissingBean
    public CaseValidator flowableCaseValidator(ObjectProvider<org.flowable.cmmn.validation.validator.ValidatorSet> validatorSets) {
        CaseValidatorImpl validator = new CaseValidatorImpl();
        new CaseValidatorFactory().createDefaultCaseValidator().getValidatorSets().forEach(validator::addValidatorSet);
        validatorSets.orderedStream().forEach(validator::addValidatorSet);
        return validator;
    }

    // Only active when Spring Security's `PasswordEncoder` is on the classpath; without it no
    // `DesignPasswordEncoder` comes from here.
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass({ PasswordEncoder.class, SpringSecurityDesignPasswordEncoder.class })
    public static class PasswordEncoderConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public DesignPasswordEncoder designPasswordEncoder(PasswordEncoder passwordEncoder) {
            return new SpringSecurityDesignPasswordEncoder(passwordEncoder);
        }

        @Bean
        @ConditionalOnMissingBean
        public PasswordEncoder passwordEncoder() {
            DelegatingPasswordEncoder passwordEncoder = (DelegatingPasswordEncoder) PasswordEncoderFactories.createDelegatingPasswordEncoder();
            passwordEncoder.setDefaultPasswordEncoderForMatches(new BCryptPasswordEncoder());
            return passwordEncoder;
        }

        // Registered only when a signing secret property is present and no bean of this name
        // exists. It runs as one of the configurers in `designEngine`.
        @Bean
        @ConditionalOnMissingBean(name = "accessTokenPasswordEncoderConfigurer")
        @ConditionalOnProperty(prefix = "flowable.design.security.access-token", name = "signing-secret")
        public Consumer<DesignEngineConfiguration> accessTokenPasswordEncoderConfigurer() {
            return engineConfiguration -> {
                String encodingId = "argon2";
                Map<String, PasswordEncoder> encoders = new HashMap<>();
                // Access tokens are hashed with Argon2 through a delegating encoder whose only
                // entry is "argon2". Encoded values therefore carry the "{argon2}" prefix.
                encoders.put(encodingId, Argon2PasswordEncoder.defaultsForSpringSecurity_v5_8());
                PasswordEncoder passwordEncoder = new DelegatingPasswordEncoder("argon2", encoders);
                DesignPasswordEncoder accessTokenPasswordEncoder = new SpringSecurityDesignPasswordEncoder(passwordEncoder);
                engineConfiguration.setAccessTokenEncoder(accessTokenPasswordEncoder);
            };
        }

    }

    // Forwards encoding and matching to the wrapped Spring Security encoder without changing
    // inputs or results.
    public static class SpringSecurityDesignPasswordEncoder implements DesignPasswordEncoder {

        protected final PasswordEncoder passwordEncoder;

        public SpringSecurityDesignPasswordEncoder(PasswordEncoder passwordEncoder) {
            this.passwordEncoder = passwordEncoder;
        }

        @Override
        public String encodePassword(String rawPassword) {
            return passwordEncoder.encode(rawPassword);
        }

        @Override
        public boolean matches(String rawPassword, String encodedPassword) {
            return passwordEncoder.matches(rawPassword, encodedPassword);
        }
    }

    // Resolves the deployment tenant for a model from one chosen model attribute, an optional
    // mapping table and a fallback rule fixed at construction.
    protected static class DeploymentSourceDeploymentTenantProvider implements DeploymentTenantProvider {

        /**
         * Extracts the lookup key from a model: its tenant id or its workspace key in the beans
         * above.
         */
        protected final Function<Model, String> tenantProvider;
        /**
         * Maps a model attribute value to a deployment tenant; never null after construction.
         */
        protected final Map<String, String> tenantMappings;
        /**
         * When true the extracted model value is the fallback; when false the configured tenant id
         * passed by the caller is used instead.
         */
        protected final boolean useProvidedTenantAsFallback;

        protected DeploymentSourceDeploymentTenantProvider(Function<Model, String> tenantProvider, Map<String, String> tenantMappings, boolean useProvidedTenantAsFallback) {
            this.tenantProvider = tenantProvider;
            // A null mapping becomes an empty map, so every lookup falls through to the fallback
            // tenant.
            this.tenantMappings = tenantMappings != null ? tenantMappings : Collections.emptyMap();
            this.useProvidedTenantAsFallback = useProvidedTenantAsFallback;
        }

        @Override
        public String getDeploymentTenant(String configuredTenantId, Model model) {
            // A mapped tenant wins; otherwise fall back to the model's own value or the configured tenant
            String tenantId = tenantProvider.apply(model);
            // With mapping {"t1": "t2"}, a model value "t1" yields "t2". A value "t9" yields "t9"
            // when `useProvidedTenantAsFallback` is true, or the configured tenant id when false.
            String fallbackTenantId = useProvidedTenantAsFallback ? tenantId : configuredTenantId;
            return tenantMappings.getOrDefault(tenantId, fallbackTenantId);
        }
    }

}
