/*
 * Contract that turns one remote authentication configuration into the request customizer used for
 * that remote service.
 */
package com.jalvibex.autoconfigure.design.remote;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;

public interface RemoteHttpClientHttpRequestCustomizerProvider {

    RemoteHttpClientHttpRequestCustomizer getHttpRequestCustomizer(FlowableDesignProperties.RemoteAuthentication remoteAuthentication);

}
