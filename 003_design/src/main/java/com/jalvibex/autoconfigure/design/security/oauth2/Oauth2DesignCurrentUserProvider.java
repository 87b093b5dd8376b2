/*
 * Builds the current user's response from an OAuth2 login. supports accepts only an Authentication
 * whose principal is an OAuth2User, and getCurrentUser relies on that check, casting without
 * testing again. OIDC users are read through their standard claim getters, while other OAuth2
 * users are read by the configurable attribute names.
 */
package com.jalvibex.autoconfigure.design.security.oauth2;

import com.jalvibex.design.rest.service.api.user.DesignCurrentUserProvider;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserResponse;

import java.security.Principal;

import org.springframework.core.Ordered;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;

public class Oauth2DesignCurrentUserProvider implements DesignCurrentUserProvider, Ordered {
    
    /**
     * Ordered treats smaller values as higher precedence, so this ranks fifteen steps ahead of
     * LOWEST_PRECEDENCE.
     */
    public static final int ORDER = Ordered.LOWEST_PRECEDENCE - 15;
    
    protected String firstNameAttribute = "given_name";
    protected String lastNameAttribute = "family_name";
    protected String displayNameAttribute = "name";
    protected String emailAttribute = "email";
    
    @Override
    public DesignCurrentUserResponse getCurrentUser(Principal principal) {
        DesignCurrentUserResponse account;
        // A principal that is not an Authentication holding an OAuth2User throws
        // ClassCastException here, so callers must check supports first.
        OAuth2User oAuth2User = (OAuth2User) ((Authentication) principal).getPrincipal();
        account = new DesignCurrentUserResponse();
        // The id comes from the authentication's name rather than from an attribute, so it is set
        // the same way in both branches.
        account.setId(principal.getName());
        if (oAuth2User instanceof OidcUser) {
            // The configured attribute names are ignored here. The values come from the standard
            // given_name, family_name, name and email claims through the OidcUser getters.
            OidcUser oidcUser = (OidcUser) oAuth2User;
            account.setFirstName(oidcUser.getGivenName());
            account.setLastName(oidcUser.getFamilyName());
            account.setDisplayName(oidcUser.getFullName());
            account.setEmail(oidcUser.getEmail());
        } else {
            // getAttribute returns null for a missing attribute, so an absent attribute leaves the
            // matching response field null.
            account.setFirstName(oAuth2User.getAttribute(firstNameAttribute));
            account.setLastName(oAuth2User.getAttribute(lastNameAttribute));
            account.setDisplayName(oAuth2User.getAttribute(displayNameAttribute));
            account.setEmail(oAuth2User.getAttribute(emailAttribute));
        }
        return account;
    }

    @Override
    public boolean supports(Principal principal) {
        if (principal instanceof Authentication) {
            return ((Authentication) principal).getPrincipal() instanceof OAuth2User;
        }
        return false;
    }
    
    @Override
    public int getOrder() {
        return ORDER;
    }

    public String getFirstNameAttribute() {
        return firstNameAttribute;
    }

    public void setFirstNameAttribute(String firstNameAttribute) {
        this.firstNameAttribute = firstNameAttribute;
    }

    public String getLastNameAttribute() {
        return lastNameAttribute;
    }

    public void setLastNameAttribute(String lastNameAttribute) {
        this.lastNameAttribute = lastNameAttribute;
    }

    public String getDisplayNameAttribute() {
        return displayNameAttribute;
    }

    public void setDisplayNameAttribute(String displayNameAttribute) {
        this.displayNameAttribute = displayNameAttribute;
    }

    public String getEmailAttribute() {
        return emailAttribute;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }
}
