/*
 * Turns a stored design token into a remember-me login: a successful login writes a cookie of
 * token id and value, and later requests carrying that cookie are checked against the stored token
 * and turned back into user details. Each auto-login looks the token up, compares its value,
 * checks its age against the cookie max age and, past the refresh duration, issues a fresh token
 * and cookie. Logout deletes the token named by the cookie before the base class clears the
 * cookie. The cookie max age is shared state: it sets both the server-side expiry check and the
 * cookie lifetime.
 */
package com.jalvibex.design.security.spring.web.authentication.rememberme;

import com.jalvibex.design.engine.api.idm.DesignToken;
import com.jalvibex.design.security.spring.PersistentTokenService;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.time.Instant;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.rememberme.AbstractRememberMeServices;
import org.springframework.security.web.authentication.rememberme.CookieTheftException;
import org.springframework.security.web.authentication.rememberme.InvalidCookieException;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;

/**
 * Remember-me services backed by the persistent design tokens: the cookie holds a token's id
 * (series) and value. A login that asks to be remembered issues a token; as the design security
 * context is not kept in a session, the token is what keeps a browser logged in. A token older
 * than the refresh duration is replaced on its next use, so an active user stays logged in; the
 * older token stays valid until it expires.
 */
public class DesignPersistentRememberMeServices extends AbstractRememberMeServices {

    protected final PersistentTokenService persistentTokenService;
    protected Duration cookieMaxAge = Duration.ofDays(31);
    protected Duration tokenRefreshDuration = Duration.ofDays(1);
    protected boolean storeUserDetails;
    protected Cache<String, UserDetails> userCache;

    public DesignPersistentRememberMeServices(String key, UserDetailsService userDetailsService, PersistentTokenService persistentTokenService) {
        super(key, userDetailsService);
        this.persistentTokenService = persistentTokenService;
        // Field initializers have already run here, so this pushes the 31-day default into the
        // base class as 2,678,400 validity seconds.
        setCookieMaxAge(cookieMaxAge);
    }

    @Override
    protected void onLoginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication successfulAuthentication) {
        // The base class only calls this when the login asked to be remembered; each such login
        // creates a separate token.
        DesignToken token = persistentTokenService.createToken(successfulAuthentication.getName(), request.getRemoteAddr(), request.getHeader("User-Agent"));
        addCookie(token, request, response);
    }

    @Override
    protected UserDetails processAutoLoginCookie(String[] cookieTokens, HttpServletRequest request, HttpServletResponse response) {
        // The decoded cookie must hold exactly a series and a value; a cookie that splits into
        // three parts fails here.
        if (cookieTokens.length != 2) {
            throw new InvalidCookieException("Cookie token did not contain 2 tokens");
        }

        // Null covers unknown series and tokens already deleted by logout, expiry or a value
        // mismatch.
        DesignToken token = persistentTokenService.getToken(cookieTokens[0]);
        if (token == null) {
            throw new RememberMeAuthenticationException("No persistent token found for series id: " + cookieTokens[0]);
        }
        if (!cookieTokens[1].equals(token.getTokenValue())) {
            // A known series with another value means the cookie was copied: the token is dropped.
            persistentTokenService.deleteToken(token);
            throw new CookieTheftException("Invalid remember-me token (Series/token) mismatch. Implies previous cookie theft attack.");
        }

        Instant tokenDate = token.getTokenDate().toInstant();
        Instant now = Instant.now();
        // Age is counted from the token's creation date: a token created on day 0 and used on day
        // 32 is deleted and refused.
        if (tokenDate.plus(cookieMaxAge).isBefore(now)) {
            persistentTokenService.deleteToken(token);
            throw new RememberMeAuthenticationException("Remember-me login has expired");
        }
        // Used on day 2 with the one-day default, a new token and cookie are issued while this
        // request still logs in. If the refresh duration is not below the max age, the expiry
        // check above fires first and no refresh happens.
        if (tokenDate.plus(tokenRefreshDuration).isBefore(now)) {
            addCookie(persistentTokenService.createToken(token.getUserId(), request.getRemoteAddr(), request.getHeader("User-Agent")), request, response);
        }

        return loadUserDetails(token.getUserId());
    }

    @Override
    public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
        String cookie = extractRememberMeCookie(request);
        if (cookie != null && !cookie.isEmpty()) {
            try {
                // A cookie that cannot be decoded throws here; it is logged and skipped so logout
                // still completes.
                DesignToken token = persistentTokenService.getToken(decodeCookie(cookie)[0]);
                if (token != null) {
                    persistentTokenService.deleteToken(token);
                }
            } catch (InvalidCookieException e) {
                logger.debug("Invalid remember-me cookie on logout", e);
            }
        }
        super.logout(request, response, authentication);
    }

    protected UserDetails loadUserDetails(String userId) {
        // Caching applies only when the flag is set and a cache has been built; a cached user
        // keeps its old details until its entry expires.
        if (storeUserDetails && userCache != null) {
            return userCache.get(userId, getUserDetailsService()::loadUserByUsername);
        }
        return getUserDetailsService().loadUserByUsername(userId);
    }

    protected void addCookie(DesignToken token, HttpServletRequest request, HttpServletResponse response) {
        // The cookie gets the full validity again on every refresh, matching the server-side
        // expiry.
        setCookie(new String[] { token.getId(), token.getTokenValue() }, getTokenValiditySeconds(), request, response);
    }

    public void setCookieMaxAge(Duration cookieMaxAge) {
        this.cookieMaxAge = cookieMaxAge;
        setTokenValiditySeconds((int) cookieMaxAge.toSeconds());
    }

    public void setTokenRefreshDuration(Duration tokenRefreshDuration) {
        this.tokenRefreshDuration = tokenRefreshDuration;
    }

    public void setStoreUserDetails(boolean storeUserDetails) {
        this.storeUserDetails = storeUserDetails;
    }

    /**
     * Caches loaded user details by user id for at most maxAge, up to maxSize users.
     */
    public void setUserCache(Duration maxAge, long maxSize) {
        // Calling this again replaces the cache and drops its entries.
        this.userCache = Caffeine.newBuilder().expireAfterWrite(maxAge).maximumSize(maxSize).build();
    }
}
