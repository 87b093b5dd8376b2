/*
 * Supplies the request customizer registered under the type "oauth2", which adds a bearer
 * Authorization header whose token is fetched through the client-credentials grant. The three
 * OAuth2 collaborators are kept from the constructor and combined with a registration id on each
 * getHttpRequestCustomizer call.
 */
package com.jalvibex.autoconfigure.design.remote;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;

import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

public class OAuth2RemoteHttpClientHttpRequestCustomizerProvider implements TypeBasedRemoteHttpClientHttpRequestCustomizerProvider {

    protected final ClientRegistrationRepository clientRegistrationRepository;
    protected final OAuth2AuthorizedClientService authorizedClientService;
    protected final OAuth2AccessTokenResponseClient<OAuth2ClientCredentialsGrantRequest> accessTokenResponseClient;

    public OAuth2RemoteHttpClientHttpRequestCustomizerProvider(ClientRegistrationRepository clientRegistrationRepository,
            OAuth2AuthorizedClientService authorizedClientService,
            OAuth2AccessTokenResponseClient<OAuth2ClientCredentialsGrantRequest> accessTokenResponseClient) {
        this.clientRegistrationRepository = clientRegistrationRepository;
        this.authorizedClientService = authorizedClientService;
        this.accessTokenResponseClient = accessTokenResponseClient;
    }

    @Override
    public String getType() {
        return "oauth2";
    }

    @Override
    public RemoteHttpClientHttpRequestCustomizer getHttpRequestCustomizer(FlowableDesignProperties.RemoteAuthentication remoteAuthentication) {
        // The user field of the remote authentication settings is read as a client registration
        // id, not a user name. For example, user "design-client" selects the registration with
        // that id.
        String registrationId = remoteAuthentication.getUser();
        // Each call builds a new OAuth2HeaderTokenProvider, and with it a new authorized-client
        // manager, so repeated calls do not share a manager instance.
        return AddHeaderRemoteHttpRequestCustomizer.bearerAuthorization(
                new OAuth2HeaderTokenProvider(registrationId, clientRegistrationRepository, authorizedClientService, accessTokenResponseClient));
    }
}
