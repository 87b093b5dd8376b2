/*
 * Obtains OAuth2 access tokens through Spring Security's authorized-client manager, using the
 * external service id as the client registration id. The constructor wraps the registration
 * repository and authorized-client service in that manager, optionally with a custom
 * client-credentials provider. getAuthToken authorizes for the current principal, or a shared
 * anonymous one, and copies the token into a DefaultAuthToken. canProvideAuthToken only checks
 * that the registration exists.
 */
package com.jalvibex.design.rest.service.api.security.token;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;

public class OAuth2ClientAuthTokenProviderService implements AuthTokenProvider {

    /**
     * Used as the principal when the security context is empty; stored clients are keyed by
     * registration id and principal name, so all such calls share one stored client under
     * "anonymousUser".
     */
    private static final Authentication ANONYMOUS_AUTHENTICATION = new AnonymousAuthenticationToken(
        "anonymous", "anonymousUser", AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"));

    protected final AuthorizedClientServiceOAuth2AuthorizedClientManager authorizedClientManager;
    protected final ClientRegistrationRepository clientRegistrationRepository;

    public OAuth2ClientAuthTokenProviderService(
        ClientRegistrationRepository clientRegistrationRepository,
        OAuth2AuthorizedClientService authorizedClientService,
        OAuth2AccessTokenResponseClient<OAuth2ClientCredentialsGrantRequest> accessTokenResponseClient) {

        this.clientRegistrationRepository = clientRegistrationRepository;
        this.authorizedClientManager = new AuthorizedClientServiceOAuth2AuthorizedClientManager(
            clientRegistrationRepository, authorizedClientService);
        if (accessTokenResponseClient != null) {
            // Only the client-credentials grant is configured here, with token requests going
            // through the supplied response client; when none is supplied the manager keeps its
            // default provider.
            this.authorizedClientManager.setAuthorizedClientProvider(OAuth2AuthorizedClientProviderBuilder.builder()
                .clientCredentials(consumer -> consumer.accessTokenResponseClient(accessTokenResponseClient))
                .build());
        }
    }

    @Override
    public AuthToken getAuthToken(String externalServiceId) {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // If no authentication is present, fall back to an anonymous one
        if (authentication == null) {
            authentication = ANONYMOUS_AUTHENTICATION;
        }

        if (authorizedClientManager == null) {
            throw new IllegalArgumentException("Authorized client manager is null");
        }
        // The manager looks up a stored client for this registration and principal and lets its
        // provider obtain a token when needed, saving the result back to the authorized-client
        // service.
        OAuth2AuthorizedClient authorizedClient = authorizedClientManager.authorize(
            OAuth2AuthorizeRequest.withClientRegistrationId(externalServiceId)
                .principal(authentication)
                .build());

        if (authorizedClient != null) {
            ClientRegistration.ProviderDetails providerDetails = authorizedClient.getClientRegistration().getProviderDetails();

            // The issuer URI wins over the token URI; if the provider has neither, the token
            // carries a null endpoint URL.
            String endpointUrl = null;
            if (providerDetails.getIssuerUri() != null) {
                endpointUrl = providerDetails.getIssuerUri();
            } else if (providerDetails.getTokenUri() != null) {
                endpointUrl = providerDetails.getTokenUri();
            }

            OAuth2AccessToken accessToken = authorizedClient.getAccessToken();
            // The expiry comes straight from the access token, so it can be null when the token
            // response gave no lifetime, unlike the Instant.MAX of the two-argument constructor.
            return new DefaultAuthToken(accessToken.getTokenValue(), accessToken.getExpiresAt(), endpointUrl);
        }
        throw new IllegalArgumentException("Authorized client is null for client registration id " + externalServiceId);
    }

    @Override
    public boolean canProvideAuthToken(String externalServiceId) {
        // Only the registration lookup is done and no token is requested, so true does not
        // guarantee that getAuthToken will succeed.
        return clientRegistrationRepository.findByRegistrationId(externalServiceId) != null;
    }
}
