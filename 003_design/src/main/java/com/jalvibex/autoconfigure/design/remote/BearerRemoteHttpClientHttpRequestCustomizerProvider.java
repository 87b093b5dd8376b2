/*
 * Handles the "bearer" authentication type by sending the configured password value as a Bearer
 * token.
 */
package com.jalvibex.autoconfigure.design.remote;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;

public class BearerRemoteHttpClientHttpRequestCustomizerProvider implements TypeBasedRemoteHttpClientHttpRequestCustomizerProvider {

    @Override
    public String getType() {
        return "bearer";
    }

    @Override
    public RemoteHttpClientHttpRequestCustomizer getHttpRequestCustomizer(FlowableDesignProperties.RemoteAuthentication remoteAuthentication) {
        // The method reference defers the read, so the password is fetched on each request rather
        // than once as in the basic provider.
        return AddHeaderRemoteHttpRequestCustomizer.bearerAuthorization(remoteAuthentication::getPassword);

    }
}
