/*
 * Obtains a Microsoft Graph access token by authorizing one OAuth2 client registration, identified
 * by its id, through Spring Security's authorized-client manager. The manager is built from the
 * given repository and authorized-client service. Each call builds an authorize request and
 * returns the token value of the authorized client, or throws if none is produced.
 */
package com.jalvibex.autoconfigure.design.idm;

import com.jalvibex.microsoft.graph.api.GraphAccessTokenProvider;

import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.util.Assert;

/**
 * Resolves Microsoft Graph access tokens through the OAuth2 client registration with the given registration id.
 */
public class DesignClientRegistrationRepositoryMSGraphAccessTokenProvider implements GraphAccessTokenProvider {

    protected final AuthorizedClientServiceOAuth2AuthorizedClientManager authorizedClientManager;
    protected final String registrationId;

    public DesignClientRegistrationRepositoryMSGraphAccessTokenProvider(ClientRegistrationRepository clientRegistrationRepository,
            OAuth2AuthorizedClientService authorizedClientService, String registrationId) {
        this.authorizedClientManager = new AuthorizedClientServiceOAuth2AuthorizedClientManager(clientRegistrationRepository, authorizedClientService);
        // A null, empty or whitespace-only id fails construction with IllegalArgumentException, so
        // every built provider has a usable id.
        Assert.hasText(registrationId, "registrationId cannot be empty");
        this.registrationId = registrationId;
    }

    @Override
    public String getAccessToken() {
        OAuth2AuthorizeRequest authorizeRequest = OAuth2AuthorizeRequest
                .withClientRegistrationId(registrationId)
                .principal("flowableSystem")
                .build();

        OAuth2AuthorizedClient authorizedClient = authorizedClientManager.authorize(authorizeRequest);
        // A null result means the registration could not be authorized; callers get
        // FlowableIllegalStateException naming the id instead of a null token.
        if (authorizedClient != null) {
            return authorizedClient.getAccessToken().getTokenValue();
        } else {
            throw new FlowableIllegalStateException("Could not resolve access token for client registration id " + registrationId);
        }
    }
}
