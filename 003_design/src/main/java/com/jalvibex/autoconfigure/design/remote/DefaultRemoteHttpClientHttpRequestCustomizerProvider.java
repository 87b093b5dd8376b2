/*
 * Routes a remote-authentication setting to the type-based provider registered under its type, and
 * returns the customizer that provider builds. Providers are indexed by getType once, at
 * construction, and each lookup is then a plain map get.
 */
package com.jalvibex.autoconfigure.design.remote;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.flowable.common.engine.api.FlowableException;

public class DefaultRemoteHttpClientHttpRequestCustomizerProvider implements RemoteHttpClientHttpRequestCustomizerProvider {

    protected final Map<String, TypeBasedRemoteHttpClientHttpRequestCustomizerProvider> requestCustomizerProvidersByType;

    public DefaultRemoteHttpClientHttpRequestCustomizerProvider(Collection<TypeBasedRemoteHttpClientHttpRequestCustomizerProvider> requestCustomizerProviders) {
        // Collectors.toMap throws IllegalStateException when two providers report the same type,
        // so duplicates fail at construction instead of one provider silently winning.
        this.requestCustomizerProvidersByType = requestCustomizerProviders.stream()
                .collect(Collectors.toMap(
                        TypeBasedRemoteHttpClientHttpRequestCustomizerProvider::getType,
                        Function.identity()
                ));
    }

    @Override
    public RemoteHttpClientHttpRequestCustomizer getHttpRequestCustomizer(FlowableDesignProperties.RemoteAuthentication remoteAuthentication) {
        String authenticationType = remoteAuthentication.getType();
        TypeBasedRemoteHttpClientHttpRequestCustomizerProvider requestCustomizer = requestCustomizerProvidersByType.get(authenticationType);

        // A type with no registered provider fails here, instead of letting requests go out
        // without authentication.
        if (requestCustomizer == null) {
            throw new FlowableException("There is no TypeBasedRemoteHttpClientHttpRequestCustomizer for the authentication type " + authenticationType);
        }

        return requestCustomizer.getHttpRequestCustomizer(remoteAuthentication);
    }
}
