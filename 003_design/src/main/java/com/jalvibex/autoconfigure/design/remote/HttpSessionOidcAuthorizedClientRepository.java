/*
 * Keeps, per HTTP session, a map from client registration id to OIDC authorized client under one
 * session attribute. Load and remove never create a session, while save does. The map is changed
 * in place and then written back under the same attribute. The authentication argument is not
 * used, so entries are scoped by session alone.
 */
package com.jalvibex.autoconfigure.design.remote;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.Authentication;

/**
 * Stores the OIDC authorized clients, and with them the id_token, in the HTTP Session for subsequent use.
 */
public class HttpSessionOidcAuthorizedClientRepository implements OidcAuthorizedClientRepository {

    /**
     * The class-name prefix keeps this key apart from other session attributes.
     */
    private static final String DEFAULT_AUTHORIZED_CLIENTS_ATTR_NAME = HttpSessionOidcAuthorizedClientRepository.class.getName() + ".AUTHORIZED_CLIENTS";

    @Override
    public OidcAuthorizedClient loadAuthorizedClient(String clientRegistrationId, Authentication authentication, HttpServletRequest request) {
        Map<String, OidcAuthorizedClient> clients = getAuthorizedClients(request);
        // Having no session and having no attribute yet both read as "nothing stored".
        if (clients == null) {
            return null;
        }
        return clients.get(clientRegistrationId);
    }

    @Override
    public void saveAuthorizedClient(OidcAuthorizedClient authorizedClient, Authentication authentication, HttpServletRequest request) {
        Map<String, OidcAuthorizedClient> clients = getAuthorizedClients(request);
        if (clients == null) {
            clients = new HashMap<>();
        }
        clients.put(authorizedClient.getClientRegistration().getRegistrationId(), authorizedClient);
        // request.getSession() creates a session if none exists. Setting the attribute again after
        // an in-place change makes the change visible to session stores that persist only on
        // setAttribute.
        request.getSession().setAttribute(DEFAULT_AUTHORIZED_CLIENTS_ATTR_NAME, clients);

    }

    @Override
    public void removeAuthorizedClient(String clientRegistrationId, Authentication authentication, HttpServletRequest request) {
        Map<String, OidcAuthorizedClient> clients = getAuthorizedClients(request);
        if (clients == null || clients.isEmpty()) {
            return;
        }
        OidcAuthorizedClient removedClient = clients.remove(clientRegistrationId);
        if (removedClient != null) {
            // An emptied map drops the attribute altogether instead of leaving an empty map in the
            // session.
            if (clients.isEmpty()) {
                request.getSession().removeAttribute(DEFAULT_AUTHORIZED_CLIENTS_ATTR_NAME);
            }
            else {
                request.getSession().setAttribute(DEFAULT_AUTHORIZED_CLIENTS_ATTR_NAME, clients);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected Map<String, OidcAuthorizedClient> getAuthorizedClients(HttpServletRequest request) {
        // getSession(false) avoids creating a session just to read from it.
        HttpSession session = request.getSession(false);
        if (session == null) {
            return null;
        }
        // The cast assumes the attribute holds the map that saveAuthorizedClient wrote.
        return (Map<String, OidcAuthorizedClient>) session.getAttribute(DEFAULT_AUTHORIZED_CLIENTS_ATTR_NAME);
    }
}
