/*
 * Undeploys an app from a remote server over HTTP in two calls. undeployApp first picks and checks
 * the server settings and asks the configured tenant provider for the tenant. It then queries the
 * app-repository for the latest definition with the app model's key to learn its deployment id,
 * and finally sends a DELETE for that deployment with cascade and allVersions set. Both requests
 * pass through the server's optional request customizer and the configured remote HTTP client. Any
 * unexpected status ends the flow with a FlowableException before a later step runs.
 */
package com.jalvibex.design.engine.impl.publish;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.deployment.DeploymentServerInfo;
import com.jalvibex.design.engine.impl.util.RemoteFlowableUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUnDeployerImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements AppUnDeployer {

    /**
     * Created per instance from getClass(), so subclasses log under their own class name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Each check compares against one exact code: the query accepts only 200 and the delete only
     * 204, so any other status, including other 2xx codes, is treated as a failure.
     */
    private static final int STATUS_OK = 200;
    private static final int STATUS_NO_CONTENT = 204;

    public AppUnDeployerImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public void undeployApp(Model appModel, String unDeploymentConfiguration) {
        // Server lookup runs first so that missing configuration fails before any remote call is
        // made.
        DeploymentServerInfo serverInfo = findDeploymentServer(unDeploymentConfiguration);
        String tenantId = configuration.getDeploymentTenantProvider().getDeploymentTenant(serverInfo.getTenantId(), appModel);
        String appDeploymentId = getAppDeploymentId(appModel.getKey(), serverInfo, tenantId);
        performUndeploy(appDeploymentId, serverInfo, tenantId);
    }

    /**
     * Builds the query URL on the deployment API URL, adding a slash only if it is absent. For key
     * "order app" and tenant "t1", base "api" becomes
     * "api/app-repository/app-definitions?key=order+app&latest=true&tenantId=t1". With a null
     * tenant the tenantId parameter is left out.
     */
    protected String getAppDeploymentId(String appDefinitionKey, DeploymentServerInfo serverInfo, String tenantId) {
        String deploymentUrl = serverInfo.getDeploymentApiUrl();
        deploymentUrl = deploymentUrl.endsWith("/") ? deploymentUrl : deploymentUrl.concat("/");
        deploymentUrl = deploymentUrl.concat("app-repository/app-definitions?key=" + encode(appDefinitionKey) + "&latest=true");

        if (tenantId != null) {
            deploymentUrl += "&tenantId=" + encode(tenantId);

        }

        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        request.setUrl(deploymentUrl);

        // The customizer may return a different request object, and whatever it returns is what
        // gets sent. It runs after the method and URL are set, so it sees the final values.
        Function<HttpRequest, HttpRequest> requestCustomizer = serverInfo.getRequestCustomizer();
        if (requestCustomizer != null) {
            request = requestCustomizer.apply(request);
        }

        HttpResponse response = configuration.getRemoteFlowableHttpClient().prepareRequest(request).call();
        int statusCode = response.getStatusCode();

        ObjectMapper objectMapper = configuration.getObjectMapper();
        if (statusCode != STATUS_OK) {
            String errorMessage = RemoteFlowableUtils.createResponseErrorMessage(response, objectMapper, deploymentUrl);
            logger.warn("Invalid query app definitions result code: {} ({}). Message: {}", statusCode, deploymentUrl, errorMessage);
            throw new FlowableException(errorMessage);
        }

        JsonNode responseBody = RemoteFlowableUtils.parseBody(response, objectMapper);
        // Only the first entry of the data array is read. A missing data field, an empty array or
        // an absent deploymentId all give null here and lead to the exception below.
        String appDeploymentId = responseBody.path("data").path(0).path("deploymentId").asText(null);

        if (StringUtils.isEmpty(appDeploymentId)) {
            throw new FlowableException("Could not determine app deployment id for app definition " + appDefinitionKey + " using deployment url " + deploymentUrl);
        }

        return appDeploymentId;
    }

    protected void performUndeploy(String appDeploymentId, DeploymentServerInfo serverInfo, String tenantId) {
        String unDeploymentUrl = serverInfo.getUnDeploymentApiUrl();
        unDeploymentUrl = unDeploymentUrl.endsWith("/") ? unDeploymentUrl : unDeploymentUrl.concat("/");
        // The deployment id is URL-encoded as a path segment, and cascade and allVersions are
        // always requested.
        unDeploymentUrl = unDeploymentUrl.concat(encode(appDeploymentId) + "?cascade=true&allVersions=true");

        if (tenantId != null) {
            unDeploymentUrl += "&tenantId=" + encode(tenantId);
        }

        HttpRequest request = new HttpRequest();
        request.setMethod("DELETE");
        request.setUrl(unDeploymentUrl);

        Function<HttpRequest, HttpRequest> requestCustomizer = serverInfo.getRequestCustomizer();
        if (requestCustomizer != null) {
            request = requestCustomizer.apply(request);
        }

        HttpResponse response = configuration.getRemoteFlowableHttpClient().prepareRequest(request).call();
        int statusCode = response.getStatusCode();

        if (statusCode != STATUS_NO_CONTENT) {
            String errorMessage = RemoteFlowableUtils.createResponseErrorMessage(response, configuration.getObjectMapper(), unDeploymentUrl);
            logger.warn("Invalid un-deploy result code: {} ({}). Message: {}", statusCode, unDeploymentUrl, errorMessage);
            throw new FlowableException(errorMessage);
        }
    }

    /**
     * A null, empty or whitespace-only key falls back to DeploymentServerInfo.DEFAULT_KEY. The
     * entry must exist and carry both a deployment and an un-deployment API URL, since undeployApp
     * uses both.
     */
    protected DeploymentServerInfo findDeploymentServer(String key) {
        String unDeploymentConfiguration = StringUtils.defaultIfBlank(key, DeploymentServerInfo.DEFAULT_KEY);
        DeploymentServerInfo serverInfo = configuration.getDeploymentServers().get(unDeploymentConfiguration);
        if (serverInfo == null) {
            throw new FlowableException("No deployment server has been configured for key " + unDeploymentConfiguration);
        }

        if (StringUtils.isEmpty(serverInfo.getDeploymentApiUrl())) {
            throw new FlowableException("No deployment api URL has been set for the " + unDeploymentConfiguration + " deployment server");
        }

        if (StringUtils.isEmpty(serverInfo.getUnDeploymentApiUrl())) {
            throw new FlowableException("No un-deployment api URL has been set for the " + unDeploymentConfiguration + " deployment server");
        }

        return serverInfo;
    }

    /**
     * Form-encodes with UTF-8, so spaces become '+'. A null value returns null instead of
     * throwing.
     */
    protected String encode(String value) {
        if (value != null) {
            try {
                return URLEncoder.encode(value, "UTF-8");

            } catch (UnsupportedEncodingException uee) {
                throw new IllegalStateException("JVM does not support UTF-8 encoding.", uee);
            }
        }
        return null;
    }
}
