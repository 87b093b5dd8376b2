/*
 * Pairs a client registration with the OIDC id token issued for it; this is the value that
 * OidcAuthorizedClientRepository loads and saves. Both fields are final and set only in the
 * constructor. It is Serializable with a fixed serialVersionUID, so serialized instances stay
 * readable while the class shape is unchanged.
 */
package com.jalvibex.autoconfigure.design.remote;

import java.io.Serializable;

import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;

public class OidcAuthorizedClient implements Serializable {

    private static final long serialVersionUID = 620L;

    protected final ClientRegistration clientRegistration;
    protected final OidcIdToken idToken;

    public OidcAuthorizedClient(ClientRegistration clientRegistration, OidcIdToken idToken) {
        this.clientRegistration = clientRegistration;
        this.idToken = idToken;
    }

    public ClientRegistration getClientRegistration() {
        return clientRegistration;
    }

    public OidcIdToken getIdToken() {
        return idToken;
    }

}
