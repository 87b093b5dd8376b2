/*
 * Supplies the request customizer registered under the type "oauth2CurrentUser". It adds a bearer
 * Authorization header whose token comes from an OAuth2CurrentUserHeaderTokenProvider built over
 * the OIDC client repository, the id-token factory and the authorized-client repository. One
 * customizer is built in the constructor and returned by every call.
 */
package com.jalvibex.autoconfigure.design.remote;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;

import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;

public class OAuth2CurrentUserRemoteHttpClientHttpRequestCustomizerProvider implements TypeBasedRemoteHttpClientHttpRequestCustomizerProvider {

    protected final RemoteHttpClientHttpRequestCustomizer currentUserHttpRequestCustomizer;

    public OAuth2CurrentUserRemoteHttpClientHttpRequestCustomizerProvider(OidcAuthorizedClientRepository oidcAuthorizedClientRepository, IdTokenFactory idTokenFactory,
                                                                          OAuth2AuthorizedClientRepository authorizedClientRepository) {
        this.currentUserHttpRequestCustomizer = AddHeaderRemoteHttpRequestCustomizer.bearerAuthorization(
                new OAuth2CurrentUserHeaderTokenProvider(oidcAuthorizedClientRepository, idTokenFactory, authorizedClientRepository));
    }

    @Override
    public String getType() {
        return "oauth2CurrentUser";
    }

    @Override
    public RemoteHttpClientHttpRequestCustomizer getHttpRequestCustomizer(FlowableDesignProperties.RemoteAuthentication remoteAuthentication) {
        // The remoteAuthentication argument is ignored, so every remote configuration of this type
        // gets the same customizer instance.
        return currentUserHttpRequestCustomizer;
    }
}
