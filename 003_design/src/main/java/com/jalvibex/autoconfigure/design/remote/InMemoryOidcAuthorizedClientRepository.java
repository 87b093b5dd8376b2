/*
 * Keeps OIDC authorized clients in one concurrent map keyed by registration id and principal name,
 * shared by every request for the life of this object. Load and remove first check that the
 * registration exists in the registration repository; save does not check and stores under
 * whatever id the client carries. The HTTP request argument is ignored.
 */
package com.jalvibex.autoconfigure.design.remote;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

public class InMemoryOidcAuthorizedClientRepository implements OidcAuthorizedClientRepository {

    /**
     * Entries never expire; each stays until it is removed or overwritten by a save under the same
     * key.
     */
    protected final Map<AuthorizedClientKey, OidcAuthorizedClient> authorizedClients;
    protected final ClientRegistrationRepository clientRegistrationRepository;

    public InMemoryOidcAuthorizedClientRepository(ClientRegistrationRepository clientRegistrationRepository) {
        this.authorizedClients = new ConcurrentHashMap<>();
        this.clientRegistrationRepository = clientRegistrationRepository;
    }

    @Override
    public OidcAuthorizedClient loadAuthorizedClient(String clientRegistrationId, Authentication authentication, HttpServletRequest request) {
        ClientRegistration registration = clientRegistrationRepository.findByRegistrationId(clientRegistrationId);
        // An unknown registration id returns null, even if an entry was saved under that id
        // earlier.
        if (registration == null) {
            return null;
        }

        // authentication must be non-null, because its name is what separates users who share one
        // registration.
        return authorizedClients.get(new AuthorizedClientKey(clientRegistrationId, authentication.getName()));
    }

    @Override
    public void saveAuthorizedClient(OidcAuthorizedClient authorizedClient, Authentication authentication, HttpServletRequest request) {
        authorizedClients.put(
                new AuthorizedClientKey(
                        authorizedClient.getClientRegistration().getRegistrationId(),
                        authentication.getName()
                ),
                authorizedClient
        );
    }

    @Override
    public void removeAuthorizedClient(String clientRegistrationId, Authentication authentication, HttpServletRequest request) {
        ClientRegistration registration = clientRegistrationRepository.findByRegistrationId(clientRegistrationId);
        if (registration != null) {
            // Removal is skipped for an unknown registration id, so an entry saved under such an
            // id cannot be removed through this method.
            authorizedClients.remove(new AuthorizedClientKey(clientRegistrationId, authentication.getName()));
        }
    }

    /**
     * Record equality over both fields makes ("app", "user1") and ("app", "user2") distinct keys.
     */
    protected record AuthorizedClientKey(String clientRegistrationId, String principalName) {
    }
}
