/*
 * Same customizer contract as the plain provider, but each implementation also names the
 * authentication type string it handles, such as "oauth2".
 */
package com.jalvibex.autoconfigure.design.remote;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;

public interface TypeBasedRemoteHttpClientHttpRequestCustomizerProvider {

    String getType();

    RemoteHttpClientHttpRequestCustomizer getHttpRequestCustomizer(FlowableDesignProperties.RemoteAuthentication remoteAuthentication);
}
