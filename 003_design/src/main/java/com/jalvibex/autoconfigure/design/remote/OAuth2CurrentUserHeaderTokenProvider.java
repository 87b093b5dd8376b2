/*
 * Supplies the token to send for the user of the current web request. That is the stored OIDC id
 * token if there is one, otherwise the OAuth2 access token, refreshed through the refresh-token
 * grant when it is expired or close to expiry. get reads the authentication from
 * SecurityContextHolder and the request and response from RequestContextHolder, so it must run on
 * a thread bound to a servlet request. Two repositories are kept in step: one holds access and
 * refresh tokens, the other the id token. A refresh updates both, and an unrecoverable refresh
 * failure removes the entry from both.
 */
package com.jalvibex.autoconfigure.design.remote;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.ClientAuthorizationException;
import org.springframework.security.oauth2.client.OAuth2AuthorizationFailureHandler;
import org.springframework.security.oauth2.client.OAuth2AuthorizationSuccessHandler;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.RemoveAuthorizedClientOAuth2AuthorizationFailureHandler;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2RefreshTokenGrantRequest;
import org.springframework.security.oauth2.client.endpoint.RestClientRefreshTokenTokenResponseClient;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.security.oauth2.core.OAuth2Token;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class OAuth2CurrentUserHeaderTokenProvider implements Supplier<String> {

    /**
     * Holds the id token per registration and user, next to the access and refresh tokens kept in
     * authorizedClientRepository.
     */
    protected final OidcAuthorizedClientRepository idTokenRepository;
    protected final IdTokenFactory idTokenFactory;
    protected final OAuth2AuthorizedClientRepository authorizedClientRepository;
    /**
     * Performs the refresh-token grant; it is protected and non-final, so it can be replaced.
     */
    protected OAuth2AccessTokenResponseClient<OAuth2RefreshTokenGrantRequest> accessTokenResponseClient = new RestClientRefreshTokenTokenResponseClient();
    protected OAuth2AuthorizationSuccessHandler authorizationSuccessHandler;
    protected OAuth2AuthorizationFailureHandler authorizationFailureHandler;
    /**
     * Tokens count as expired this long before their stated expiry; see isTokenValid.
     */
    protected Duration clockSkew = Duration.ofSeconds(60);
    /**
     * Source of the current time for isTokenValid.
     */
    protected Clock clock = Clock.systemUTC();

    public OAuth2CurrentUserHeaderTokenProvider(OidcAuthorizedClientRepository idTokenRepository, IdTokenFactory idTokenFactory, OAuth2AuthorizedClientRepository authorizedClientRepository) {
        this.idTokenRepository = idTokenRepository;
        this.idTokenFactory = idTokenFactory;
        this.authorizedClientRepository = authorizedClientRepository;

        // On a successful refresh, saves the new client through the OAuth2 repository, using the
        // request and response taken from the attributes map built by createAttributes.
        this.authorizationSuccessHandler = (authorizedClient, principal, attributes) ->
                authorizedClientRepository.saveAuthorizedClient(
                        authorizedClient, principal, (HttpServletRequest) attributes.get(HttpServletRequest.class.getName()),
                        (HttpServletResponse) attributes.get(HttpServletResponse.class.getName()));
        // RemoveAuthorizedClientOAuth2AuthorizationFailureHandler calls this lambda only for
        // errors it treats as unrecoverable, such as invalid_grant. The lambda then drops the
        // client from both repositories, so the next call does not keep reusing a dead token.
        this.authorizationFailureHandler = new RemoveAuthorizedClientOAuth2AuthorizationFailureHandler((clientRegistrationId, principal, attributes) -> {
            HttpServletRequest request = (HttpServletRequest) attributes.get(HttpServletRequest.class.getName());
            authorizedClientRepository.removeAuthorizedClient(clientRegistrationId, principal, request,
                    (HttpServletResponse) attributes.get(HttpServletResponse.class.getName()));
            idTokenRepository.removeAuthorizedClient(clientRegistrationId, principal, request);
        });
    }

    @Override
    public String get() {
        Authentication principal = SecurityContextHolder.getContext().getAuthentication();
        // A missing authentication means no user is bound to this thread, and that is an error
        // rather than an anonymous call.
        if (principal == null) {
            throw new IllegalStateException("No current user authentication");
        }

        return getTokenValue(principal);
    }

    protected String getTokenValue(Authentication authentication) {
        String clientRegistrationId = getClientRegistrationId(authentication);

        HttpServletRequest servletRequest = getHttpServletRequest();
        // Assert.notNull throws IllegalArgumentException when this runs outside a servlet request.
        Assert.notNull(servletRequest, "servletRequest cannot be null");

        HttpServletResponse servletResponse = getHttpServletResponse();
        Assert.notNull(servletResponse, "servletResponse cannot be null");

        OAuth2AuthorizedClient authorizedClient = authorizedClientRepository.loadAuthorizedClient(clientRegistrationId, authentication, servletRequest);
        if (authorizedClient == null) {
            throw new IllegalStateException("Could not find authorized client for the current user");
        }

        // The token checked for validity is the one that will be sent: the id token when one is
        // stored, otherwise the access token.
        OAuth2Token token = getOauth2Token(authorizedClient, authentication, servletRequest);
        if (isTokenValid(token)) {
            return token.getTokenValue();
        }

        OAuth2RefreshToken refreshToken = authorizedClient.getRefreshToken();
        // An expired token with no refresh token is still returned, leaving the remote server to
        // reject it.
        if (refreshToken == null) {
            return token.getTokenValue();
        }

        OAuth2AccessTokenResponse tokenResponse = refreshToken(authorizedClient, refreshToken, authentication, servletRequest, servletResponse);

        // Null here means the refresh response carried no id_token.
        OidcIdToken idToken = idTokenFactory.createIdToken(authorizedClient.getClientRegistration(), tokenResponse);

        String tokenValue;
        if (idToken == null) {
            tokenValue = tokenResponse.getAccessToken().getTokenValue();
        } else {
            tokenValue = idToken.getTokenValue();
        }

        // Saved even when idToken is null; this replaces any older id token under the same key, so
        // getOauth2Token falls back to the access token next time.
        OidcAuthorizedClient refreshedOidcAuthorizedClient = new OidcAuthorizedClient(authorizedClient.getClientRegistration(), idToken);
        idTokenRepository.saveAuthorizedClient(refreshedOidcAuthorizedClient, authentication, servletRequest);

        OAuth2AuthorizedClient refreshedAuthorizedClient = new OAuth2AuthorizedClient(
                authorizedClient.getClientRegistration(),
                authentication.getName(),
                tokenResponse.getAccessToken(),
                tokenResponse.getRefreshToken()
        );
        // The success handler writes the refreshed tokens to authorizedClientRepository with the
        // current request and response.
        authorizationSuccessHandler.onAuthorizationSuccess(refreshedAuthorizedClient, authentication, createAttributes(servletRequest, servletResponse));

        return tokenValue;
    }

    protected String getClientRegistrationId(Authentication authentication) {

        // Only OAuth2 login tokens carry the registration id needed to find the authorized client;
        // any other authentication type fails here.
        if (authentication instanceof OAuth2AuthenticationToken oAuth2AuthenticationToken) {
            String clientRegistrationId = oAuth2AuthenticationToken.getAuthorizedClientRegistrationId();
            if (!StringUtils.hasLength(clientRegistrationId)) {
                throw new IllegalStateException("No client registration id found in the current user authentication");
            }
            return clientRegistrationId;
        } else {
            throw new IllegalStateException("Can only use oauth2CurrentUser HttpClientProvider if we are using OAuth2 or Oidc authentication");
        }

    }

    protected OAuth2Token getOauth2Token(OAuth2AuthorizedClient authorizedClient, Authentication authentication, HttpServletRequest servletRequest) {
        // The first call for a user and registration may also create and store the OIDC entry; see
        // loadOidcAuthorizedClient.
        OidcAuthorizedClient oidcAuthorizedClient = loadOidcAuthorizedClient(authorizedClient.getClientRegistration(), authentication, servletRequest);

        OidcIdToken idToken = oidcAuthorizedClient.getIdToken();
        // A stored id token always takes precedence over the access token.
        if (idToken != null) {
            return idToken;
        }

        return authorizedClient.getAccessToken();
    }

    protected OidcAuthorizedClient loadOidcAuthorizedClient(ClientRegistration clientRegistration, Authentication authentication, HttpServletRequest servletRequest) {
        OidcAuthorizedClient oidcAuthorizedClient = idTokenRepository.loadAuthorizedClient(
                clientRegistration.getRegistrationId(),
                authentication, servletRequest
        );

        if (oidcAuthorizedClient == null) {
            // Build an OIDC authorized client; the id token is only available when the principal is an OIDC user
            OidcIdToken idToken;
            if (authentication.getPrincipal() instanceof OidcUser oidcUser) {
                idToken = oidcUser.getIdToken();
            } else {
                idToken = null;
            }
            oidcAuthorizedClient = new OidcAuthorizedClient(clientRegistration, idToken);

            // Stored even with a null id token, so later calls find the entry and no longer look
            // at the principal.
            idTokenRepository.saveAuthorizedClient(oidcAuthorizedClient, authentication, servletRequest);
        }

        return oidcAuthorizedClient;
    }

    protected OAuth2AccessTokenResponse refreshToken(OAuth2AuthorizedClient authorizedClient,
            OAuth2RefreshToken refreshToken,
            Authentication authentication,
            HttpServletRequest servletRequest,
            HttpServletResponse servletResponse) {
        // Scopes come from the comma-separated scope parameter of the current HTTP request.
        // Example: "read,write" gives {read, write}. With no parameter, commaDelimitedListToSet
        // returns an empty set.
        String requestScope = servletRequest.getParameter(OAuth2ParameterNames.SCOPE);
        Set<String> scopes = StringUtils.commaDelimitedListToSet(requestScope);
        OAuth2RefreshTokenGrantRequest refreshTokenGrantRequest = new OAuth2RefreshTokenGrantRequest(authorizedClient.getClientRegistration(), authorizedClient.getAccessToken(), refreshToken, scopes);

        try {

            return getTokenResponse(authorizedClient, refreshTokenGrantRequest);
        } catch (OAuth2AuthorizationException ex) {
            // The failure handler runs before the rethrow, so an unusable refresh token is cleared
            // from both repositories and the caller still sees the error.
            this.authorizationFailureHandler.onAuthorizationFailure(ex, authentication, createAttributes(servletRequest, servletResponse));
            throw ex;
        }
    }

    protected OAuth2AccessTokenResponse getTokenResponse(OAuth2AuthorizedClient authorizedClient, OAuth2RefreshTokenGrantRequest refreshTokenGrantRequest) {
        try {
            return this.accessTokenResponseClient.getTokenResponse(refreshTokenGrantRequest);
        } catch (OAuth2AuthorizationException ex) {
            // ClientAuthorizationException carries the registration id, which
            // RemoveAuthorizedClientOAuth2AuthorizationFailureHandler needs in order to know which
            // client to remove.
            throw new ClientAuthorizationException(ex.getError(), authorizedClient.getClientRegistration().getRegistrationId(), ex);
        }
    }

    /**
     * Keyed by the servlet class names, which are the keys the success and failure handlers from
     * the constructor read back.
     */
    protected static Map<String, Object> createAttributes(HttpServletRequest servletRequest, HttpServletResponse servletResponse) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(HttpServletRequest.class.getName(), servletRequest);
        attributes.put(HttpServletResponse.class.getName(), servletResponse);
        return attributes;
    }

    /**
     * Returns null when no request is bound to the thread or the bound attributes are not servlet
     * based; getTokenValue then fails its assertion.
     */
    protected static HttpServletRequest getHttpServletRequest() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) requestAttributes).getRequest();
        }
        return null;
    }

    /**
     * Can also return null when the bound ServletRequestAttributes were created with a request
     * only.
     */
    protected static HttpServletResponse getHttpServletResponse() {
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        if (requestAttributes instanceof ServletRequestAttributes) {
            return ((ServletRequestAttributes) requestAttributes).getResponse();
        }
        return null;
    }

    protected boolean isTokenValid(OAuth2Token token) {
        Instant expiresAt = token.getExpiresAt();
        // A token with no expiry time is treated as expired, so it goes down the refresh path
        // whenever a refresh token exists.
        if (expiresAt == null) {
            return false;
        }

        // Example with the default 60-second skew: a token expiring at 12:00:00 is valid up to
        // 11:59:00 and invalid just after that.
        return !this.clock.instant().isAfter(expiresAt.minus(this.clockSkew));
    }
}
