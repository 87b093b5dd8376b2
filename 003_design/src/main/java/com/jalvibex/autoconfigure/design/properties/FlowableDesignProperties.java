/*
 * Collects every setting under the flowable.design prefix into one Spring Boot-bound object:
 * top-level flags, deployment endpoints, resource locations, workspace keys, database options and
 * language codes. Nested groups are final fields created eagerly and exposed only through getters,
 * so binding fills those instances in place rather than replacing them. Fields with initializers
 * carry defaults, and the rest stay null until configured. The only logic beyond storage is in
 * Remote, whose determine methods build API URLs from one required base URL plus configurable
 * context paths. Each of those results is normalised to end with a slash.
 */
package com.jalvibex.autoconfigure.design.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.util.Assert;

@ConfigurationProperties(prefix = "flowable.design")
public class FlowableDesignProperties {

    /**
     * Both flags default to true, so the feature and its REST layer stay on unless configuration
     * turns them off.
     */
    private boolean enabled = true;
    private boolean restEnabled = true;

    /**
     * Endpoints for the single top-level deployment target. The deployment map further down holds
     * named DeploymentConfiguration entries with the same kinds of fields.
     */
    private String deploymentApiUrl = "http://localhost:8080/flowable-work/app-api";
    private String undeploymentApiUrl = "http://localhost:8080/flowable-work/platform-api/app-deployments";

    /**
     * The tenant id has no initializer and stays null unless set. The name defaults to "default",
     * the same value as DeploymentConfiguration.DEFAULT_DEPLOYMENT_CONFIGURATION_NAME.
     */
    private String deploymentApiTenantId;
    private String deploymentApiName = "default";
    /**
     * Null by default, unlike Remote, which creates its own RemoteAuthentication eagerly, so
     * callers reading this one must handle null.
     */
    private RemoteAuthentication deploymentApiAuthentication;

    /**
     * Defaults to an empty string rather than null, as databaseTablePrefix does, so reading it
     * yields null only if null is set explicitly.
     */
    private String dataSourcePrefix = "";

    /**
     * Indicates whether migration of legacy decision tables is enabled or not. Default is true.
     */
    private boolean decisionTableMigrationEnabled = true;

    /**
     * Null unless configured; nothing in this class loads or checks the location.
     */
    private String licenseLocation;

    /**
     * The database store is off by default, while multi-tenant support on the next field is on by
     * default.
     */
    private boolean dbStoreEnabled = false;

    private boolean multiTenantEnabled = true;

    /**
     * Ant patterns to locate where the palette descriptor(s) are.
     */
    private List<String> paletteLocations = Arrays.asList(
            "classpath*:/com/jalvibex/vis/palette/",
            "classpath*:/com/jalvibex/palette/",
            "classpath*:/com/edorasware/addons/palette/",
            "classpath*:/com/edorasware/config/custom/palette/",
            "classpath*:/com/edorasware/config/custom/palette/",
            "classpath*:/com/jalvibex/addons/palette/",
            "classpath*:/com/jalvibex/config/custom/palette/",
            "classpath*:/com/jalvibex/platform/palette/",
            "classpath*:/com/jalvibex/engage/palette/"
            );

    /**
     * Kept apart from paletteLocations so extra locations can be configured without restating the
     * default list. It is null unless set, and this class never merges the two lists.
     */
    private List<String> additionalPaletteLocations;

    /**
     * Defaults to true. This class stores the flag next to the model locations but does not link
     * the two.
     */
    private boolean deploySystemModels = true;

    /**
     * List of locations to find the system models that are imported in the system workspace.
     */
    private List<String> systemModelsLocations = Arrays.asList(
            "classpath*:/com/jalvibex/design/system/"
            );

    /**
     * Same split as the palette locations: null unless configured, and never merged here with
     * systemModelsLocations.
     */
    private List<String> additionalSystemModelLocations;

    /**
     * Collections.singleton returns an immutable one-element set, so the default can only be
     * replaced, not added to.
     */
    private Set<String> systemWorkspaceTenants = Collections.singleton("default");

    /**
     * The system key defaults to "system". The default shared key and the shared key list have no
     * initializer and stay null until configured.
     */
    private String systemWorkspaceKey = "system";
    private String defaultSharedWorkspaceKey;
    private List<String> sharedWorkspaceKeys;

    /**
     * Defaults to SINGLE_TENANT, one of the two constants of the TenantWorkspaceUpgradeStrategy
     * enum at the bottom of this class.
     */
    private TenantWorkspaceUpgradeStrategy tenantWorkspaceUpgradeStrategy = TenantWorkspaceUpgradeStrategy.SINGLE_TENANT;

    /**
     * The flowable schema update syntax.
     */
    private String databaseSchemaUpdate = "true";

    /**
     * The configured database schema.
     */
    private String databaseSchema;

    /**
     * The configured database catalog.
     */
    private String databaseCatalog;

    /**
     * The configured database type.
     */
    private String databaseType;

    /**
     * Among the database options, only this prefix and the schema update setting have defaults;
     * schema, catalog and type stay null. The update setting is a String, so values other than
     * true or false pass through unchanged.
     */
    private String databaseTablePrefix = "";

    /**
     * The primary code is not part of the default secondary set, so callers that want every
     * language must read both.
     */
    private String primaryLanguageCode = "en_us";
    /**
     * The default is a HashSet, so iteration order is not kept and duplicates collapse. The setter
     * accepts any Collection, so a configured list may bring order and duplicates back.
     */
    private Collection<String> secondaryLanguageCodes = new HashSet<>(Arrays.asList("de_de", "fr_fr", "it_it", "es_es"));

    /**
     * LinkedHashSet keeps insertion order, so iterating the default yields javascript before
     * groovy.
     */
    private Collection<String> scriptingLanguages = new LinkedHashSet<>(Arrays.asList("javascript", "groovy"));

    /**
     * Neither has a default, so both stay null until configured.
     */
    private String deploymentTenantSource;
    private Map<String, String> deploymentTenantMapping;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * The nested groups are final and built here, so Spring Boot binds into these instances
     * through their getters, and none of them can be swapped by a setter.
     */
    @NestedConfigurationProperty
    private final ModelLocking modelLocking = new ModelLocking();

    @NestedConfigurationProperty
    private final Tenant tenant = new Tenant();

    /**
     * Protected rather than private, unlike the other nested groups, so subclasses can reach the
     * field directly.
     */
    @NestedConfigurationProperty
    protected final UserStore userStore = new UserStore();

    /**
     * Named deployment targets keyed by the map key in configuration. For example, properties
     * under flowable.design.deployment.prod become the entry "prod". The map starts empty and is
     * never null.
     */
    @NestedConfigurationProperty
    private final Map<String, DeploymentConfiguration> deployment = new HashMap<>();

    @NestedConfigurationProperty
    private final Remote remote = new Remote();

    @NestedConfigurationProperty
    private final Rest rest = new Rest();

    @NestedConfigurationProperty
    private final ModelTemplates modelTemplates = new ModelTemplates();

    /**
     * The constructor presets "/design-api" and "Design REST API", so configuration only overrides
     * what differs.
     */
    @NestedConfigurationProperty
    private final FlowablePaletteProperties.FlowableServlet servlet = new FlowablePaletteProperties.FlowableServlet("/design-api", "Design REST API");

    @NestedConfigurationProperty
    private final Tutorial tutorial = new Tutorial();

    @NestedConfigurationProperty
    private final FormComponentDevelopment formComponentDevelopment = new FormComponentDevelopment();

    @NestedConfigurationProperty
    private final Migration migration = new Migration();

    /**
     * Unlike the final deployment map, this map has a setter and no initializer, so it is null
     * until configured.
     */
    private Map<String, Application> availableApplication;

    public boolean isRestEnabled() {
        return restEnabled;
    }

    public void setRestEnabled(boolean restEnabled) {
        this.restEnabled = restEnabled;
    }

    public String getDeploymentApiUrl() {
        return deploymentApiUrl;
    }

    public void setDeploymentApiUrl(String deploymentApiUrl) {
        this.deploymentApiUrl = deploymentApiUrl;
    }

    public String getUndeploymentApiUrl() {
        return undeploymentApiUrl;
    }

    public void setUndeploymentApiUrl(String undeploymentApiUrl) {
        this.undeploymentApiUrl = undeploymentApiUrl;
    }

    public String getDeploymentApiTenantId() {
        return deploymentApiTenantId;
    }

    public void setDeploymentApiTenantId(String deploymentApiTenantId) {
        this.deploymentApiTenantId = deploymentApiTenantId;
    }

    public String getDeploymentApiName() {
        return deploymentApiName;
    }

    public void setDeploymentApiName(String deploymentApiName) {
        this.deploymentApiName = deploymentApiName;
    }

    public RemoteAuthentication getDeploymentApiAuthentication() {
        return deploymentApiAuthentication;
    }

    public void setDeploymentApiAuthentication(RemoteAuthentication deploymentApiAuthentication) {
        this.deploymentApiAuthentication = deploymentApiAuthentication;
    }

    public String getDataSourcePrefix() {
        return dataSourcePrefix;
    }

    public void setDataSourcePrefix(String dataSourcePrefix) {
        this.dataSourcePrefix = dataSourcePrefix;
    }

    public boolean isDecisionTableMigrationEnabled() {
        return decisionTableMigrationEnabled;
    }

    public void setDecisionTableMigrationEnabled(boolean decisionTableMigrationEnabled) {
        this.decisionTableMigrationEnabled = decisionTableMigrationEnabled;
    }

    public String getLicenseLocation() {
        return licenseLocation;
    }

    public void setLicenseLocation(String licenseLocation) {
        this.licenseLocation = licenseLocation;
    }

    public boolean isDbStoreEnabled() {
        return dbStoreEnabled;
    }

    public void setDbStoreEnabled(boolean dbStoreEnabled) {
        this.dbStoreEnabled = dbStoreEnabled;
    }

    public boolean isMultiTenantEnabled() {
        return multiTenantEnabled;
    }

    public void setMultiTenantEnabled(boolean multiTenantEnabled) {
        this.multiTenantEnabled = multiTenantEnabled;
    }

    /**
     * Returns the list itself. The default comes from Arrays.asList and is fixed-size, so add or
     * remove on it throws UnsupportedOperationException, while set still works.
     */
    public List<String> getPaletteLocations() {
        return paletteLocations;
    }

    public void setPaletteLocations(List<String> paletteLocations) {
        this.paletteLocations = paletteLocations;
    }

    public List<String> getAdditionalPaletteLocations() {
        return additionalPaletteLocations;
    }

    public void setAdditionalPaletteLocations(List<String> additionalPaletteLocations) {
        this.additionalPaletteLocations = additionalPaletteLocations;
    }

    public boolean isDeploySystemModels() {
        return deploySystemModels;
    }

    public void setDeploySystemModels(boolean deploySystemModels) {
        this.deploySystemModels = deploySystemModels;
    }

    public List<String> getSystemModelsLocations() {
        return systemModelsLocations;
    }

    public void setSystemModelsLocations(List<String> systemModelsLocations) {
        this.systemModelsLocations = systemModelsLocations;
    }

    public List<String> getAdditionalSystemModelLocations() {
        return additionalSystemModelLocations;
    }

    public void setAdditionalSystemModelLocations(List<String> additionalSystemModelLocations) {
        this.additionalSystemModelLocations = additionalSystemModelLocations;
    }

    public Set<String> getSystemWorkspaceTenants() {
        return systemWorkspaceTenants;
    }

    public void setSystemWorkspaceTenants(Set<String> systemWorkspaceTenants) {
        this.systemWorkspaceTenants = systemWorkspaceTenants;
    }

    public String getSystemWorkspaceKey() {
        return systemWorkspaceKey;
    }

    public void setSystemWorkspaceKey(String systemWorkspaceKey) {
        this.systemWorkspaceKey = systemWorkspaceKey;
    }

    public String getDefaultSharedWorkspaceKey() {
        return defaultSharedWorkspaceKey;
    }

    public void setDefaultSharedWorkspaceKey(String defaultSharedWorkspaceKey) {
        this.defaultSharedWorkspaceKey = defaultSharedWorkspaceKey;
    }

    public List<String> getSharedWorkspaceKeys() {
        return sharedWorkspaceKeys;
    }

    public void setSharedWorkspaceKeys(List<String> sharedWorkspaceKeys) {
        this.sharedWorkspaceKeys = sharedWorkspaceKeys;
    }

    public TenantWorkspaceUpgradeStrategy getTenantWorkspaceUpgradeStrategy() {
        return tenantWorkspaceUpgradeStrategy;
    }

    public void setTenantWorkspaceUpgradeStrategy(TenantWorkspaceUpgradeStrategy tenantWorkspaceUpgradeStrategy) {
        this.tenantWorkspaceUpgradeStrategy = tenantWorkspaceUpgradeStrategy;
    }

    public String getDatabaseSchemaUpdate() {
        return databaseSchemaUpdate;
    }

    public void setDatabaseSchemaUpdate(String databaseSchemaUpdate) {
        this.databaseSchemaUpdate = databaseSchemaUpdate;
    }

    public String getDatabaseSchema() {
        return databaseSchema;
    }

    public void setDatabaseSchema(String databaseSchema) {
        this.databaseSchema = databaseSchema;
    }

    public String getDatabaseCatalog() {
        return databaseCatalog;
    }

    public void setDatabaseCatalog(String databaseCatalog) {
        this.databaseCatalog = databaseCatalog;
    }

    public String getDatabaseType() {
        return databaseType;
    }

    public void setDatabaseType(String databaseType) {
        this.databaseType = databaseType;
    }

    public String getDatabaseTablePrefix() {
        return databaseTablePrefix;
    }

    public void setDatabaseTablePrefix(String databaseTablePrefix) {
        this.databaseTablePrefix = databaseTablePrefix;
    }

    public String getPrimaryLanguageCode() {
        return primaryLanguageCode;
    }

    public void setPrimaryLanguageCode(String primaryLanguageCode) {
        this.primaryLanguageCode = primaryLanguageCode;
    }

    public Collection<String> getSecondaryLanguageCodes() {
        return secondaryLanguageCodes;
    }

    public void setSecondaryLanguageCodes(Collection<String> secondaryLanguageCodes) {
        this.secondaryLanguageCodes = secondaryLanguageCodes;
    }

    public Collection<String> getScriptingLanguages() {
        return scriptingLanguages;
    }

    public void setScriptingLanguages(Collection<String> scriptingLanguages) {
        this.scriptingLanguages = scriptingLanguages;
    }

    public String getDeploymentTenantSource() {
        return deploymentTenantSource;
    }

    public void setDeploymentTenantSource(String deploymentTenantSource) {
        this.deploymentTenantSource = deploymentTenantSource;
    }

    public Map<String, String> getDeploymentTenantMapping() {
        return deploymentTenantMapping;
    }

    public void setDeploymentTenantMapping(Map<String, String> deploymentTenantMapping) {
        this.deploymentTenantMapping = deploymentTenantMapping;
    }

    /**
     * Returns the live nested instance, so changes made through it are seen by every holder of
     * this properties object.
     */
    public ModelLocking getModelLocking() {
        return modelLocking;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public UserStore getUserStore() {
        return userStore;
    }

    /**
     * Returns the map itself rather than a copy, so entries put here are visible to all readers.
     */
    public Map<String, DeploymentConfiguration> getDeployment() {
        return deployment;
    }

    public Remote getRemote() {
        return remote;
    }

    public Rest getRest() {
        return rest;
    }

    public ModelTemplates getModelTemplates() {
        return modelTemplates;
    }

    public FlowablePaletteProperties.FlowableServlet getServlet() {
        return servlet;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public FormComponentDevelopment getFormComponentDevelopment() {
        return formComponentDevelopment;
    }

    public Migration getMigration() {
        return migration;
    }

    public Map<String, Application> getAvailableApplication() {
        return this.availableApplication;
    }

    /**
     * Replaces the whole map; nothing is merged with a previous value.
     */
    public void setAvailableApplication(Map<String, Application> availableApplication) {
        this.availableApplication = availableApplication;
    }

    /**
     * Locking is off by default while autoLockOnCreate defaults to true. This class does not make
     * the second depend on the first.
     */
    public static class ModelLocking {

        private boolean enabled = false;

        private boolean autoLockOnCreate = true;

        public boolean isEnabled() {
            return this.enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public boolean isAutoLockOnCreate() {
            return this.autoLockOnCreate;
        }

        public void setAutoLockOnCreate(boolean autoLockOnCreate) {
            this.autoLockOnCreate = autoLockOnCreate;
        }
    }

    /**
     * listProvider defaults to "currentTenant". fixedTenantIds starts as the immutable list from
     * Collections.emptyList, so it must be replaced rather than added to. defaultTenantId stays
     * null until set.
     */
    public static class Tenant {

        private String listProvider = "currentTenant";
        private List<String> fixedTenantIds = Collections.emptyList();

        private String defaultTenantId;

        public String getListProvider() {
            return listProvider;
        }

        public void setListProvider(String listProvider) {
            this.listProvider = listProvider;
        }

        public List<String> getFixedTenantIds() {
            return fixedTenantIds;
        }

        public void setFixedTenantIds(List<String> fixedTenantIds) {
            this.fixedTenantIds = fixedTenantIds;
        }

        public String getDefaultTenantId() {
            return defaultTenantId;
        }

        public void setDefaultTenantId(String defaultTenantId) {
            this.defaultTenantId = defaultTenantId;
        }
    }

    /**
     * Holds a single password string with a preset value that configuration can replace.
     */
    public static class UserStore {

        private String password = "test";

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * One named deployment target. The no-argument constructor leaves every field to the setters.
     * The three-argument constructor sets the name and both URLs, leaving tenant id and
     * authentication null and order at 0.
     */
    public static class DeploymentConfiguration {

        /**
         * Public static names for a fallback entry. The name value equals the outer
         * deploymentApiName default, "default", while the key differs ("_default").
         */
        public static String DEFAULT_DEPLOYMENT_CONFIGURATION_KEY = "_default";
        public static String DEFAULT_DEPLOYMENT_CONFIGURATION_NAME = "default";

        private String name;

        private String deploymentApiUrl;
        private String undeploymentApiUrl;

        private String deploymentApiTenantId;
        private RemoteAuthentication deploymentApiAuthentication;

        /**
         * Entries that do not set an order get 0, so several unordered entries tie. Sort direction
         * is left to the code that reads it.
         */
        private int order = 0;

        public DeploymentConfiguration() {}

        public DeploymentConfiguration(String name, String deploymentApiUrl, String undeploymentApiUrl) {
            this.name = name;
            this.deploymentApiUrl = deploymentApiUrl;
            this.undeploymentApiUrl = undeploymentApiUrl;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDeploymentApiUrl() {
            return deploymentApiUrl;
        }

        public void setDeploymentApiUrl(String deploymentApiUrl) {
            this.deploymentApiUrl = deploymentApiUrl;
        }

        public String getUndeploymentApiUrl() {
            return undeploymentApiUrl;
        }

        public void setUndeploymentApiUrl(String undeploymentApiUrl) {
            this.undeploymentApiUrl = undeploymentApiUrl;
        }

        public String getDeploymentApiTenantId() {
            return deploymentApiTenantId;
        }

        public void setDeploymentApiTenantId(String deploymentApiTenantId) {
            this.deploymentApiTenantId = deploymentApiTenantId;
        }

        public RemoteAuthentication getDeploymentApiAuthentication() {
            return deploymentApiAuthentication;
        }

        public void setDeploymentApiAuthentication(RemoteAuthentication deploymentApiAuthentication) {
            this.deploymentApiAuthentication = deploymentApiAuthentication;
        }

        public int getOrder() {
            return order;
        }

        public void setOrder(int order) {
            this.order = order;
        }
    }

    /**
     * Off by default. The getter uses a get prefix instead of is for this boolean.
     */
    public static class Rest {

        private boolean useAppKeyInFileNameForExport = false;

        public boolean getUseAppKeyInFileNameForExport() {
            return useAppKeyInFileNameForExport;
        }

        public void setUseAppKeyInFileNameForExport(boolean useAppKeyInFileNameForExport) {
            this.useAppKeyInFileNameForExport = useAppKeyInFileNameForExport;
        }
    }

    /**
     * Holds the shared base URL, the authentication and one context path per API. Each determine
     * method joins the checked base with one path.
     */
    public static class Remote {

        /**
         * Created eagerly and final with no setter, so remote authentication binds into this
         * instance and is never null.
         */
        private final RemoteAuthentication authentication = new RemoteAuthentication();

        /**
         * No default, so every determine method fails through determineIdmAppUrl until this is
         * set.
         */
        private String idmUrl;

        /**
         * The default context paths all end with a slash, but overrides need not, because each
         * determine method adds a missing trailing slash.
         */
        private String idmApiContextPath = "idm-api/";

        private String platformApiContextPath = "platform-api/";

        private String tutorialApiContextPath = "tutorial-api/";
        
        private String serviceRegistryApiContextPath = "service-registry-api/";

        private String agentApiContextPath = "agent-api/";

        public RemoteAuthentication getAuthentication() {
            return authentication;
        }

        public String getIdmUrl() {
            return idmUrl;
        }

        public void setIdmUrl(String idmUrl) {
            this.idmUrl = idmUrl;
        }

        public String getIdmApiContextPath() {
            return idmApiContextPath;
        }

        public void setIdmApiContextPath(String idmApiContextPath) {
            this.idmApiContextPath = idmApiContextPath;
        }

        public String getPlatformApiContextPath() {
            return platformApiContextPath;
        }

        public void setPlatformApiContextPath(String platformApiContextPath) {
            this.platformApiContextPath = platformApiContextPath;
        }

        public String getTutorialApiContextPath() {
            return tutorialApiContextPath;
        }

        public void setTutorialApiContextPath(String tutorialApiContextPath) {
            this.tutorialApiContextPath = tutorialApiContextPath;
        }

        public String getServiceRegistryApiContextPath() {
            return serviceRegistryApiContextPath;
        }

        public void setServiceRegistryApiContextPath(String serviceRegistryApiContextPath) {
            this.serviceRegistryApiContextPath = serviceRegistryApiContextPath;
        }

        public String getAgentApiContextPath() {
            return agentApiContextPath;
        }

        public void setAgentApiContextPath(String agentApiContextPath) {
            this.agentApiContextPath = agentApiContextPath;
        }

        /**
         * Assert.hasText throws IllegalArgumentException when the value is null, empty or only
         * whitespace. Otherwise one slash is added if missing, so a base ending in /work becomes
         * /work/. A base that already ends in a slash is returned unchanged.
         */
        public String determineIdmAppUrl() {
            String idmAppUrl = getIdmUrl();
            Assert.hasText(idmAppUrl, "`flowable.design.remote.idm-url` must be set");
            if(!idmAppUrl.endsWith("/")) {
                idmAppUrl += "/";
            }
            return idmAppUrl;
        }

        /**
         * Joins the normalised base with the idm context path. Base /work plus the default
         * idm-api/ gives /work/idm-api/, and an override of idm-api without a slash still ends in
         * one. A leading slash in the path is kept, giving two slashes in a row.
         */
        public String determineIdmApiUrl() {
            String idmAppUrl = determineIdmAppUrl();

            String idmApiUrl = idmAppUrl + getIdmApiContextPath();
            if(!idmApiUrl.endsWith("/")) {
                idmApiUrl += "/";
            }
            return idmApiUrl;
        }

        /**
         * Same steps with the platform path. It also needs idmUrl, since every API URL here starts
         * from that one base.
         */
        public String determinePlatformApiUrl() {
            String appUrl = determineIdmAppUrl();

            String platformApiUrl = appUrl + getPlatformApiContextPath();
            if(!platformApiUrl.endsWith("/")) {
                platformApiUrl += "/";
            }
            return platformApiUrl;
        }

        /**
         * Same steps with the tutorial path: base /work/ plus tutorial-api/ gives
         * /work/tutorial-api/.
         */
        public String determineTutorialApiUrl() {
            String appUrl = determineIdmAppUrl();

            String platformApiUrl = appUrl + getTutorialApiContextPath();
            if(!platformApiUrl.endsWith("/")) {
                platformApiUrl += "/";
            }
            return platformApiUrl;
        }
        
        /**
         * Same steps with the service registry path. The assertion in determineIdmAppUrl runs
         * first, so a missing base fails before any joining.
         */
        public String determineServiceRegistryApiUrl() {
            String appUrl = determineIdmAppUrl();
            
            String serviceRegistryApiUrl = appUrl + getServiceRegistryApiContextPath();
            if(!serviceRegistryApiUrl.endsWith("/")) {
                serviceRegistryApiUrl += "/";
            }
            return serviceRegistryApiUrl;
        }

        /**
         * Same steps with the agent path. Every call rebuilds the string with nothing cached, so
         * setter changes show up in the next result.
         */
        public String determineAgentApiUrl() {
            String appUrl = determineIdmAppUrl();

            String agentApiUrl = appUrl + getAgentApiContextPath();
            if(!agentApiUrl.endsWith("/")) {
                agentApiUrl += "/";
            }
            return agentApiUrl;
        }
    }

    /**
     * Used both by Remote and by each deployment target. The user defaults to "admin" and the type
     * to "basic", while the password has no default and stays null.
     */
    public static class RemoteAuthentication {

        private String user = "admin";
        private String password;
        private String type = "basic";

        public String getUser() {
            return user;
        }

        public void setUser(String user) {
            this.user = user;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * A single workspace key with no default, so it is null until configured.
     */
    public static class ModelTemplates {

        protected String workspaceKey;

        public String getWorkspaceKey() {
            return workspaceKey;
        }

        public void setWorkspaceKey(String workspaceKey) {
            this.workspaceKey = workspaceKey;
        }

    }

    /**
     * Values for tenantWorkspaceUpgradeStrategy, bound from configuration by constant name.
     */
    public enum TenantWorkspaceUpgradeStrategy {
        SINGLE_TENANT,
        MULTI_TENANT;
    }

    /**
     * Off by default, with a single flag and no other settings.
     */
    public static class Tutorial {

        protected boolean enabled = false;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * Off by default. Same shape as Tutorial, but bound under its own nested prefix.
     */
    public static class FormComponentDevelopment {

        protected boolean enabled = false;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }
    }

    /**
     * The value type of the availableApplication map. Name, type and url all stay null unless set
     * for that key.
     */
    public static class Application {

        private String name;

        private String type;

        private String url;

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return this.type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUrl() {
            return this.url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    /**
     * Off by default; the app relation script flag is the only setting in this group.
     */
    public static class Migration {

        private boolean runAppRelationScript = false;

        public boolean isRunAppRelationScript() {
            return runAppRelationScript;
        }

        public void setRunAppRelationScript(boolean runAppRelationScript) {
            this.runAppRelationScript = runAppRelationScript;
        }
    }
}
