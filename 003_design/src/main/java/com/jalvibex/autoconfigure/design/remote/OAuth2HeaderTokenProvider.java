/*
 * Obtains an OAuth2 access token through the client-credentials grant for one client registration
 * and hands out its raw value as a Supplier<String>. The constructor builds an authorized-client
 * manager backed by the authorized-client service, with client credentials as its only provider.
 * Each get() call asks that manager to authorize the registration for the principal in the
 * security context. When no authentication is set, an anonymous principal is used instead.
 */
package com.jalvibex.autoconfigure.design.remote;

import java.util.function.Supplier;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2ClientCredentialsGrantRequest;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

public class OAuth2HeaderTokenProvider implements Supplier<String> {

    //Anonymous authentication token used to get the access token when using the client credential grant.
    private static final Authentication ANONYMOUS_AUTHENTICATION = new AnonymousAuthenticationToken("anonymous", "anonymousUser",
            AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS"));

    /**
     * Client registration id whose client credentials are used for every token request made by
     * get().
     */
    protected final String registrationId;
    protected final OAuth2AuthorizedClientManager authorizedClientManager;

    public OAuth2HeaderTokenProvider(String registrationId, ClientRegistrationRepository clientRegistrationRepository,
            OAuth2AuthorizedClientService authorizedClientService,
            OAuth2AccessTokenResponseClient<OAuth2ClientCredentialsGrantRequest> accessTokenResponseClient) {
        this.registrationId = registrationId;

        AuthorizedClientServiceOAuth2AuthorizedClientManager authorizedClientManager = new AuthorizedClientServiceOAuth2AuthorizedClientManager(
                        clientRegistrationRepository, authorizedClientService);
        // Only the client-credentials grant is registered, so the manager obtains tokens solely
        // through that grant, using the injected access token response client.
        authorizedClientManager.setAuthorizedClientProvider(
                OAuth2AuthorizedClientProviderBuilder.builder()
                        .clientCredentials(
                                clientCredentialsGrantBuilder -> clientCredentialsGrantBuilder.accessTokenResponseClient(accessTokenResponseClient))
                        .build()
        );
        this.authorizedClientManager = authorizedClientManager;

    }

    @Override
    public String get() {
        Authentication principal = SecurityContextHolder.getContext().getAuthentication();
        // The authorize request needs a principal, so when the security context holds no
        // authentication the shared anonymous token stands in for it.
        if (principal == null) {
            principal = ANONYMOUS_AUTHENTICATION;
        }
        OAuth2AuthorizedClient authorizedClient = authorizedClientManager.authorize(OAuth2AuthorizeRequest
                .withClientRegistrationId(registrationId)
                .principal(principal)
                .build());
        // authorize() returns null when the registration cannot be authorized; that becomes an
        // IllegalArgumentException instead of a null header value.
        if (authorizedClient == null) {
            throw new IllegalArgumentException("Cannot authorize");
        }
        return authorizedClient.getAccessToken().getTokenValue();
    }
}
