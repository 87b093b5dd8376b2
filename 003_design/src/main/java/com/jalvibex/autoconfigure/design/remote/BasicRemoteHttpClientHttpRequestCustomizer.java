/*
 * Handles the "basic" authentication type by turning the configured user and password into a fixed
 * Basic Authorization header customizer.
 */
package com.jalvibex.autoconfigure.design.remote;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;

public class BasicRemoteHttpClientHttpRequestCustomizer implements TypeBasedRemoteHttpClientHttpRequestCustomizerProvider {

    @Override
    public String getType() {
        return "basic";
    }

    @Override
    public RemoteHttpClientHttpRequestCustomizer getHttpRequestCustomizer(FlowableDesignProperties.RemoteAuthentication remoteAuthentication) {
        // The credentials are read once, when the customizer is built, so later changes to the
        // settings object do not reach it.
        return AddHeaderRemoteHttpRequestCustomizer.basicAuthorization(remoteAuthentication.getUser(), remoteAuthentication.getPassword());
    }
}
