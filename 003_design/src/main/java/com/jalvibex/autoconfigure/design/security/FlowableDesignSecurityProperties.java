/*
 * Groups the security settings into five nested holders, under rest, access-token, token,
 * remember-me and impersonate, which Spring Boot fills through their setters. A key looks like
 * flowable.design.security.remember-me.cookie-max-age. Rest nests Csrf and ContentSecurityPolicy
 * in turn, under rest.csrf and rest.content-security-policy. Every group is created together with
 * the outer object, so the getters never return null, even when no key is configured.
 */
package com.jalvibex.autoconfigure.design.security;

import java.time.Duration;
import java.util.UUID;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Security settings of the design application under flowable.design.security. The nested groups
 * are final and filled in place by the binder.
 */
@ConfigurationProperties(prefix = "flowable.design.security")
public class FlowableDesignSecurityProperties {

    /**
     * These fields have no setters, so the binder reaches each group through its getter and writes
     * the leaf values onto that same instance.
     */
    @NestedConfigurationProperty
    private final Rest rest = new Rest();

    @NestedConfigurationProperty
    private final AccessToken accessToken = new AccessToken();

    @NestedConfigurationProperty
    private final Token token = new Token();

    @NestedConfigurationProperty
    private final RememberMe rememberMe = new RememberMe();

    @NestedConfigurationProperty
    private final Impersonate impersonate = new Impersonate();

    /**
     * The getters hand out the live instances, so a change made through one is seen by every other
     * holder of this properties object.
     */
    public Rest getRest() {
        return rest;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Token getToken() {
        return token;
    }

    public RememberMe getRememberMe() {
        return rememberMe;
    }

    public Impersonate getImpersonate() {
        return impersonate;
    }

    /**
     * REST endpoint settings: the two nested groups bind as rest.csrf.* and
     * rest.content-security-policy.*, and the flag binds as rest.send-full-error-exception.
     */
    public static class Rest {

        private final Csrf csrf = new Csrf();
        private final ContentSecurityPolicy contentSecurityPolicy = new ContentSecurityPolicy();

        /**
         * When false, error responses carry a generic message instead of the exception's.
         */
        private boolean sendFullErrorException = false;

        public Csrf getCsrf() {
            return csrf;
        }

        public ContentSecurityPolicy getContentSecurityPolicy() {
            return contentSecurityPolicy;
        }

        public boolean isSendFullErrorException() {
            return sendFullErrorException;
        }

        public void setSendFullErrorException(boolean sendFullErrorException) {
            this.sendFullErrorException = sendFullErrorException;
        }
    }

    /**
     * enabled starts true; the cookie name and the header name are separate settings, so changing
     * one leaves the other at its default.
     */
    public static class Csrf {

        private boolean enabled = true;
        private String cookieName = "XSRF-TOKEN";
        private String headerName = "X-XSRF-TOKEN";
        /**
         * Null keeps the repository defaults.
         */
        private String cookieDomain;
        private String cookiePath;

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getCookieName() {
            return cookieName;
        }

        public void setCookieName(String cookieName) {
            this.cookieName = cookieName;
        }

        public String getHeaderName() {
            return headerName;
        }

        public void setHeaderName(String headerName) {
            this.headerName = headerName;
        }

        public String getCookieDomain() {
            return cookieDomain;
        }

        public void setCookieDomain(String cookieDomain) {
            this.cookieDomain = cookieDomain;
        }

        public String getCookiePath() {
            return cookiePath;
        }

        public void setCookiePath(String cookiePath) {
            this.cookiePath = cookiePath;
        }
    }

    public static class ContentSecurityPolicy {

        /**
         * No Content-Security-Policy header is written while this is blank.
         */
        private String policyDirectives;
        /**
         * Defaults to false and binds as rest.content-security-policy.report-only.
         */
        private boolean reportOnly = false;

        public String getPolicyDirectives() {
            return policyDirectives;
        }

        public void setPolicyDirectives(String policyDirectives) {
            this.policyDirectives = policyDirectives;
        }

        public boolean isReportOnly() {
            return reportOnly;
        }

        public void setReportOnly(boolean reportOnly) {
            this.reportOnly = reportOnly;
        }
    }

    /**
     * Binds as access-token.signing-secret; this class stores any string it is given and checks
     * neither its length nor its presence.
     */
    public static class AccessToken {

        /**
         * Secret for signing personal access tokens, at least 32 characters. Access tokens are
         * off while it is unset.
         */
        private String signingSecret;

        public String getSigningSecret() {
            return signingSecret;
        }

        public void setSigningSecret(String signingSecret) {
            this.signingSecret = signingSecret;
        }
    }

    /**
     * Cache of persistent (remember-me) tokens.
     */
    public static class Token {

        /**
         * Defaults are 2,058 entries and 30 seconds; a bare number for max-age binds as
         * milliseconds, so max-age=60000 means one minute.
         */
        private long maxUserSize = 2_058L;
        private Duration maxAge = Duration.ofSeconds(30);

        public long getMaxUserSize() {
            return maxUserSize;
        }

        public void setMaxUserSize(long maxUserSize) {
            this.maxUserSize = maxUserSize;
        }

        public Duration getMaxAge() {
            return maxAge;
        }

        public void setMaxAge(Duration maxAge) {
            this.maxAge = maxAge;
        }
    }

    /**
     * Remember-me cookie and user-cache settings, bound under remember-me.*.
     */
    public static class RememberMe {

        /**
         * A random key per start unless configured; the tokens themselves are kept in the database.
         */
        private String key = UUID.randomUUID().toString();
        /**
         * cookieDomain starts null; cookieMaxAge defaults to 31 days, and a value such as
         * cookie-max-age=7d binds to Duration.ofDays(7).
         */
        private String cookieName = "FLOWABLE_DESIGN_REMEMBER_ME";
        private String cookieDomain;
        private Duration cookieMaxAge = Duration.ofDays(31);
        /**
         * A token older than this is replaced by a new one on its next use.
         */
        private Duration tokenRefreshDuration = Duration.ofDays(1);
        /**
         * storeUserDetails starts true; the user cache settings default to 30 seconds and 2,048
         * entries.
         */
        private boolean storeUserDetails = true;
        private Duration maxUserCacheAge = Duration.ofSeconds(30);
        private long maxUserCacheSize = 2_048L;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getCookieName() {
            return cookieName;
        }

        public void setCookieName(String cookieName) {
            this.cookieName = cookieName;
        }

        public String getCookieDomain() {
            return cookieDomain;
        }

        public void setCookieDomain(String cookieDomain) {
            this.cookieDomain = cookieDomain;
        }

        public Duration getCookieMaxAge() {
            return cookieMaxAge;
        }

        public void setCookieMaxAge(Duration cookieMaxAge) {
            this.cookieMaxAge = cookieMaxAge;
        }

        public Duration getTokenRefreshDuration() {
            return tokenRefreshDuration;
        }

        public void setTokenRefreshDuration(Duration tokenRefreshDuration) {
            this.tokenRefreshDuration = tokenRefreshDuration;
        }

        public boolean isStoreUserDetails() {
            return storeUserDetails;
        }

        public void setStoreUserDetails(boolean storeUserDetails) {
            this.storeUserDetails = storeUserDetails;
        }

        public Duration getMaxUserCacheAge() {
            return maxUserCacheAge;
        }

        public void setMaxUserCacheAge(Duration maxUserCacheAge) {
            this.maxUserCacheAge = maxUserCacheAge;
        }

        public long getMaxUserCacheSize() {
            return maxUserCacheSize;
        }

        public void setMaxUserCacheSize(long maxUserCacheSize) {
            this.maxUserCacheSize = maxUserCacheSize;
        }
    }

    /**
     * Run-as-user cookie settings, bound under impersonate.*.
     */
    public static class Impersonate {

        /**
         * Impersonation is refused unless allowed here or by a custom voter.
         */
        private boolean allowed = false;
        /**
         * Unlike RememberMe.key, which is random on each start, this key defaults to the fixed
         * text N/A, so it is the same on every instance and every restart unless configured.
         */
        private String key = "N/A";
        private String cookieName = "flowable-design-run-as-user";
        private String cookieDomain;
        /**
         * One day, against 31 days for the remember-me cookie.
         */
        private Duration cookieMaxAge = Duration.ofDays(1);

        public boolean isAllowed() {
            return allowed;
        }

        public void setAllowed(boolean allowed) {
            this.allowed = allowed;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getCookieName() {
            return cookieName;
        }

        public void setCookieName(String cookieName) {
            this.cookieName = cookieName;
        }

        public String getCookieDomain() {
            return cookieDomain;
        }

        public void setCookieDomain(String cookieDomain) {
            this.cookieDomain = cookieDomain;
        }

        public Duration getCookieMaxAge() {
            return cookieMaxAge;
        }

        public void setCookieMaxAge(Duration cookieMaxAge) {
            this.cookieMaxAge = cookieMaxAge;
        }
    }
}
