/*
 * Publishes an app model to a remote deployment server over HTTP. Callers first set fields through
 * the builder-style setters. publish() then runs this object as a command, and execute reads those
 * fields. execute picks the target server and resolves the app model and its zip bytes, taken from
 * a fresh export, a stored revision or a newly created revision. It posts the zip as a multipart
 * file and, on a 201 response, dispatches an app-published event. The setters reject conflicting
 * identifiers as they are called, while findAppModel checks later that enough of them were given.
 */
package com.jalvibex.design.engine.impl.publish;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.history.PackageRevisionBuilder;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.AppPublisher;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelExportResult;
import com.jalvibex.design.engine.api.runtime.PackageExporter;
import com.jalvibex.design.engine.impl.deployment.DeploymentServerInfo;
import com.jalvibex.design.engine.impl.event.DesignEventBuilder;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntity;
import com.jalvibex.design.engine.impl.util.ExportUtil;
import com.jalvibex.design.engine.impl.util.RemoteFlowableUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.MultiValuePart;
import org.flowable.http.common.api.client.FlowableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is both the public publisher builder and the command run inside the engine's command
 * context.
 */
public class AppPublisherImpl implements AppPublisher, Command<Void> {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppPublisherImpl.class);

    /**
     * Only 201 counts as a successful deployment. Any other code, 200 included, raises an error.
     */
    private static final int STATUS_CREATED = 201;

    protected final DesignEngineConfiguration engineConfiguration;

    /**
     * The app is identified either by appId alone or by appKey together with workspaceKey and
     * tenantId. The setters enforce that the two forms are exclusive, and findAppModel enforces
     * that the key form is complete.
     */
    protected String appId;
    protected String appKey;
    protected String workspaceKey;
    protected String tenantId;
    protected String userId;
    protected String userTenantId;
    /**
     * revisionKey selects an existing package revision and newRevisionKey creates one. At most one
     * may be set, and with neither a fresh export is deployed.
     */
    protected String revisionKey;
    protected String newRevisionKey;
    protected String newRevisionDescription;
    /**
     * This is a key into the engine's deployment server map. Blank selects the default server.
     */
    protected String deploymentConfiguration;
    /**
     * Null leaves model selection to the exporter or revision builder. A value that is set is
     * never empty.
     */
    protected Collection<ModelType> modelTypes;

    public AppPublisherImpl(DesignEngineConfiguration engineConfiguration) {
        this.engineConfiguration = engineConfiguration;
    }

    @Override
    public AppPublisher appId(String appId) {
        // The empty check runs before the conflict checks, so an empty appId is reported as a bad
        // argument even when appKey is already set.
        if (StringUtils.isEmpty(appId)) {
            throw new FlowableIllegalArgumentException("appId is empty");
        }

        // Every key-based setter checks appId in turn, so the conflict is caught whichever setter
        // is called first.
        if (StringUtils.isNotEmpty(appKey)) {
            throw new FlowableIllegalStateException("appId and appKey cannot be provided in the same time");
        }
        if (StringUtils.isNotEmpty(workspaceKey)) {
            throw new FlowableIllegalStateException("appId and workspaceKey cannot be provided in the same time");
        }
        if (StringUtils.isNotEmpty(tenantId)) {
            throw new FlowableIllegalStateException("appId and tenantId cannot be provided in the same time");
        }

        this.appId = appId;
        return this;
    }

    @Override
    public AppPublisher appKey(String appKey) {
        if (StringUtils.isEmpty(appKey)) {
            throw new FlowableIllegalArgumentException("appKey is empty");
        }

        if (StringUtils.isNotEmpty(appId)) {
            throw new FlowableIllegalStateException("appKey and appId cannot be provided in the same time");
        }

        this.appKey = appKey;
        return this;
    }

    @Override
    public AppPublisher workspaceKey(String workspaceKey) {
        if (StringUtils.isEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("workspaceKey is empty");
        }

        if (StringUtils.isNotEmpty(appId)) {
            throw new FlowableIllegalStateException("workspaceKey and appId cannot be provided in the same time");
        }

        this.workspaceKey = workspaceKey;
        return this;
    }

    @Override
    public AppPublisher tenantId(String tenantId) {
        // Unlike the other identifier setters, this one accepts a null or empty tenantId.
        // findAppModel rejects it later if the key-based lookup is used.
        if (StringUtils.isNotEmpty(appId)) {
            throw new FlowableIllegalStateException("tenantId and appId cannot be provided in the same time");
        }

        this.tenantId = tenantId;
        return this;
    }

    @Override
    public AppPublisher userId(String userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public AppPublisher userTenantId(String userTenantId) {
        this.userTenantId = userTenantId;
        return this;
    }

    @Override
    public AppPublisher revisionKey(String revisionKey) {
        // The conflict check comes first, so an empty key passed while newRevisionKey is set is
        // reported as a conflict, not as empty.
        if (StringUtils.isNotEmpty(newRevisionKey)) {
            throw new FlowableIllegalStateException("revisionKey and newRevisionKey cannot be provided in the same time");
        }

        if (StringUtils.isEmpty(revisionKey)) {
            throw new FlowableIllegalArgumentException("revisionKey is empty");
        }

        this.revisionKey = revisionKey;
        return this;
    }

    @Override
    public AppPublisher newRevisionKey(String newRevisionKey) {
        if (StringUtils.isNotEmpty(revisionKey)) {
            throw new FlowableIllegalStateException("newRevisionKey and revisionKey cannot be provided in the same time");
        }

        if (StringUtils.isEmpty(newRevisionKey)) {
            throw new FlowableIllegalArgumentException("newRevisionKey is empty");
        }

        this.newRevisionKey = newRevisionKey;
        return this;
    }

    @Override
    public AppPublisher newRevisionDescription(String newRevisionDescription) {
        this.newRevisionDescription = newRevisionDescription;
        return this;
    }

    @Override
    public AppPublisher deploymentConfiguration(String deploymentConfiguration) {
        this.deploymentConfiguration = deploymentConfiguration;
        return this;
    }

    @Override
    public AppPublisher modelTypes(Collection<ModelType> modelTypes) {
        // A null or empty collection is refused, so the field stays null unless a real filter is
        // given.
        if (modelTypes == null || modelTypes.isEmpty()) {
            throw new FlowableIllegalArgumentException("modelTypes is empty");
        }
        this.modelTypes = modelTypes;
        return this;
    }

    @Override
    public void publish() {
        // The engine's command executor supplies the CommandContext that it passes to execute.
        engineConfiguration.getCommandExecutor().execute(this);
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // The server is resolved first, so a missing or URL-less server configuration fails before
        // any export runs or any revision is created.
        DeploymentServerInfo deploymentServerInfo = findDeploymentServerInfo();
        String deploymentUrl = deploymentServerInfo.getDeploymentApiUrl();
        // This guarantees exactly one slash before the appended path. For example, a base ending
        // in "api" becomes "api/app-repository/deployments?deploymentKey=...".
        deploymentUrl = (deploymentUrl.endsWith("/")) ? deploymentUrl : deploymentUrl.concat("/");

        AppModelResolveResult appModelResolveResult = resolveAppModelAndExportBytes(engineConfiguration);
        byte[] zipArtifact = appModelResolveResult.getExportBytes();
        Model appModel = appModelResolveResult.getModel();

        // The app model key is form-encoded by URLEncoder. For example, the key "my app" is sent
        // as "my+app".
        deploymentUrl = deploymentUrl.concat("app-repository/deployments?deploymentKey=" + encode(appModel.getKey()));

        // The tenantId parameter is added only when the tenant provider returns non-null.
        // Otherwise the request carries no tenant.
        String deploymentTenantId = findDeploymentTenantId(appModel);
        if (deploymentTenantId != null) {
            deploymentUrl += "&tenantId=" + encode(deploymentTenantId);
        }

        FlowableHttpClient httpClient = engineConfiguration.getRemoteFlowableHttpClient();
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.setMethod("POST");
        httpRequest.setUrl(deploymentUrl);
        // The zip goes in one multipart part named "artifact", with the file name built by
        // getPublishFileName.
        httpRequest.addMultiValuePart(MultiValuePart.fromFile("artifact", zipArtifact, appModelResolveResult.getPublishFileName()));

        // The customizer may return a different request object, so its result replaces httpRequest
        // before the call.
        Function<HttpRequest, HttpRequest> requestCustomizer = deploymentServerInfo.getRequestCustomizer();
        if (requestCustomizer != null) {
            httpRequest = requestCustomizer.apply(httpRequest);
        }

        HttpResponse response = httpClient.prepareRequest(httpRequest).call();

        int statusCode = response.getStatusCode();
        // The error text is built from the response and the URL, logged as a warning and then
        // thrown, so no event is dispatched on failure.
        if (statusCode != STATUS_CREATED) {
            String errorMessage = RemoteFlowableUtils.createResponseErrorMessage(response, engineConfiguration.getObjectMapper(), deploymentUrl);
            LOGGER.warn("Invalid deploy result code: {} ({}). Message: {}", statusCode, deploymentUrl, errorMessage);
            throw new FlowableException(errorMessage);
        }

        // The event carries the uploaded bytes, the final URL including query parameters, and the
        // revision. The revision is null for a fresh export and is the loaded or created revision
        // otherwise.
        engineConfiguration.getEventDispatcher().dispatchEvent(DesignEventBuilder.createAppPublishedEvent(appModel, zipArtifact,
                deploymentUrl, appModelResolveResult.getNewPackageRevision()), "cfg.designEngine");

        return null;
    }

    protected AppModelResolveResult resolveAppModelAndExportBytes(DesignEngineConfiguration engineConfiguration) {
        Model appModel = findAppModel(engineConfiguration);

        // There are three paths. With neither revision key, a fresh export is zipped here. With
        // revisionKey, stored revision bytes are used. With newRevisionKey, a new revision is
        // created and its bytes are used.
        if (StringUtils.isEmpty(revisionKey) && StringUtils.isEmpty(newRevisionKey)) {
            PackageExporter appExporter = engineConfiguration.getModelService().createPackageExporter();

            if (modelTypes != null) {
                appExporter.modelTypes(modelTypes);
            }

            // The export runs for the configured userId and userTenantId. Either may be null if
            // its setter was never called.
            ModelExportResult exportResult = appExporter.packageId(appModel.getId())
                    .userId(userId)
                    .userTenantId(userTenantId)
                    .export();

            byte[] zipArtifact = createZipArtifact(exportResult);

            return new AppModelResolveResult(appModel, zipArtifact);

        } else {
            byte[] exportBytes;
            PackageRevision revision = null;
            if (StringUtils.isNotEmpty(revisionKey)) {
                PackageRevisionEntityManager revisionEntityManager = engineConfiguration.getEntityManagers().getPackageRevisionEntityManager();
                // Revisions are looked up per app model, so a matching revisionKey on another app
                // is not found.
                revision = revisionEntityManager.findPackageRevisionByPackageModelIdAndRevisionKey(appModel.getId(), revisionKey);
                if (revision == null) {
                    throw new FlowableObjectNotFoundException("Cannot find revision with key " + revisionKey
                            + " for app " + appModel.getKey() + " in workspace " + appModel.getWorkspaceKey() + " in tenant " + appModel.getTenantId());
                }

                // The revision is reloaded by id through the lookup that includes export bytes,
                // and only this reloaded object's bytes are used.
                revision = revisionEntityManager.findByIdWithExportBytes(revision.getId());

                if (modelTypes != null) {
                    // The stored zip is filtered down to the requested model types instead of
                    // being exported again.
                    exportBytes = ExportUtil.includeOnlyModelTypesFromZip(revision.getExportBytes(), modelTypes, engineConfiguration);
                } else {
                    exportBytes = revision.getExportBytes();
                }

            } else {
                PackageRevisionBuilder revisionBuilder = engineConfiguration.getModelHistoryService().createPackageRevisionBuilder()
                        .packageModelId(appModel.getId())
                        .key(newRevisionKey)
                        .description(newRevisionDescription);

                if (modelTypes != null) {
                    revisionBuilder.modelTypes(modelTypes);
                }

                // The new revision's export bytes are deployed as they are, and its key also
                // appears in the upload file name.
                revision = revisionBuilder.create();
                exportBytes = revision.getExportBytes();
            }

            return new AppModelResolveResult(appModel, exportBytes, revision);
        }
    }

    /**
     * appId takes precedence when it is set. Otherwise appKey, workspaceKey and tenantId are
     * checked in that order, and the first missing one is reported.
     */
    protected Model findAppModel(DesignEngineConfiguration engineConfiguration) {
        if (StringUtils.isNotEmpty(appId)) {
            ModelEntity model = engineConfiguration.getEntityManagers().getModelEntityManager().findByIdWithTags(appId);
            // A model that fails the app package type check is reported as not found, the same as
            // an unknown id.
            if (!PackageType.app.matches(model)) {
                throw new FlowableObjectNotFoundException("Cannot find app with id " + appId, Model.class);
            }
            return model;

        } else if (StringUtils.isEmpty(appKey)) {
            throw new FlowableIllegalArgumentException("appKey must be provided if appId is not");
        } else if (StringUtils.isEmpty(workspaceKey)) {
            throw new FlowableIllegalArgumentException("workspaceKey must be provided if appId is not");
        } else if (StringUtils.isEmpty(tenantId)) {
            throw new FlowableIllegalArgumentException("tenantId must be provided if appId is not");

        } else {
            // The workspace is resolved by tenant and key first. The app is then looked up by its
            // key and the app model type within that workspace's id.
            WorkspaceEntity workspace = engineConfiguration.getEntityManagers().getWorkspaceEntityManager().findByTenantIdAndWorkspaceKey(tenantId, workspaceKey);
            if (workspace == null) {
                throw new FlowableObjectNotFoundException("Cannot find workspace " + workspaceKey + " in tenant " + tenantId, Workspace.class);
            }

            ModelEntity appModel = engineConfiguration.getEntityManagers().getModelEntityManager().findModelByKeyTypeAndWorkspaceId(appKey, ModelType.app, workspace.getId(), true);
            if (appModel == null) {
                throw new FlowableObjectNotFoundException("Cannot find app " + appKey + " in workspace " + workspaceKey + " in tenant " + tenantId, Model.class);
            }

            return appModel;
        }
    }

    /**
     * A blank configuration and the explicit default key go through the same checks. Every branch
     * requires a map entry with a non-empty deployment API URL, so execute always receives a
     * non-null URL.
     */
    protected DeploymentServerInfo findDeploymentServerInfo() {
        Map<String, DeploymentServerInfo> deploymentServers = engineConfiguration.getDeploymentServers();

        if (!StringUtils.isEmpty(deploymentConfiguration)) {
            // Check if default settings need to be used
            if (deploymentConfiguration.equals(DeploymentServerInfo.DEFAULT_KEY)) {
                DeploymentServerInfo serverInfo = deploymentServers.get(DeploymentServerInfo.DEFAULT_KEY);
                if (serverInfo == null) {
                    throw new FlowableException("The default deployment server has not been configured");
                }
                String deploymentApiUrl = serverInfo.getDeploymentApiUrl();
                if (StringUtils.isEmpty(deploymentApiUrl)) {
                    throw new FlowableException("No deployment api URL has been set for the default deployment server");
                }

                return serverInfo;

            } else {
                // A named server is looked up by its own map key. A missing entry or an empty URL
                // is reported with that key in the message.
                DeploymentServerInfo serverInfo = deploymentServers.get(deploymentConfiguration);
                if (serverInfo == null) {
                    throw new FlowableException("No deployment server has been configured for key " + deploymentConfiguration);
                }

                String deploymentApiUrl = serverInfo.getDeploymentApiUrl();
                if (StringUtils.isEmpty(deploymentApiUrl)) {
                    throw new FlowableException("No deployment api URL has been set for the " + deploymentConfiguration + " deployment server");
                }

                return serverInfo;
            }

        } else {
            // Use default
            DeploymentServerInfo serverInfo = deploymentServers.get(DeploymentServerInfo.DEFAULT_KEY);
            if (serverInfo == null) {
                throw new FlowableException("The default deployment server has not been configured");
            }

            String deploymentApiUrl = serverInfo.getDeploymentApiUrl();
            if (StringUtils.isEmpty(deploymentApiUrl)) {
                throw new FlowableException("No deployment api URL has been set for the default deployment server");
            }

            return serverInfo;
        }
    }

    /**
     * The server key is resolved through defaultIfBlank. A missing server entry does not fail
     * here; it passes a null configured tenant, and the deployment tenant provider makes the final
     * choice.
     */
    protected String findDeploymentTenantId(Model model) {
        Map<String, DeploymentServerInfo> deploymentServers = engineConfiguration.getDeploymentServers();
        String deploymentConfiguration = StringUtils.defaultIfBlank(this.deploymentConfiguration, DeploymentServerInfo.DEFAULT_KEY);

        DeploymentServerInfo serverInfo = deploymentServers.get(deploymentConfiguration);
        String configuredTenantId = (serverInfo != null) ? serverInfo.getTenantId() : null;

        return engineConfiguration.getDeploymentTenantProvider().getDeploymentTenant(configuredTenantId, model);
    }

    protected byte[] createZipArtifact(ModelExportResult exportResult) {
        // Export failures are wrapped by the supplied factory into a FlowableException with a
        // deploy-specific message.
        return ExportUtil.exportAsZipBytes(exportResult, e -> new FlowableException("Could not create a deploy zip artifact", e));
    }

    /**
     * Null passes through as null. UTF-8 is a charset every Java platform must support, so the
     * catch is not expected to run.
     */
    protected String encode(String string) {
        if (string != null) {
            try {
                return URLEncoder.encode(string, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                throw new IllegalStateException("JVM does not support UTF-8 encoding.", uee);
            }
        }
        return null;
    }

    /**
     * Holds the resolved app model, the bytes to upload and the package revision, which is null
     * when a fresh export was made.
     */
    protected static class AppModelResolveResult {

        protected final Model model;
        protected final byte[] exportBytes;
        protected final PackageRevision newPackageRevision;

        public AppModelResolveResult(Model model, byte[] exportBytes) {
            this(model, exportBytes, null);
        }

        public AppModelResolveResult(Model model, byte[] exportBytes, PackageRevision newPackageRevision) {
            this.model = model;
            this.exportBytes = exportBytes;
            this.newPackageRevision = newPackageRevision;
        }

        public Model getModel() {
            return model;
        }

        public byte[] getExportBytes() {
            return exportBytes;
        }

        public PackageRevision getNewPackageRevision() {
            return newPackageRevision;
        }

        /**
         * For example, an app named Orders yields "Orders.zip", or "Orders-v2.zip" when published
         * with revision key v2.
         */
        public String getPublishFileName() {
            String name = model.getName();
            if (newPackageRevision == null) {
                return name + ".zip";
            } else {
                return name + "-" + newPackageRevision.getKey() + ".zip";
            }
        }
    }
}
