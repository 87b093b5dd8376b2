/*
 * Spring Boot fills this holder through its setters after construction, so each field starts at
 * the default declared below and changes only when its kebab-case key is configured: for example,
 * flowable.design.remote.http.connect-timeout=10s becomes Duration.ofSeconds(10).
 */
package com.jalvibex.autoconfigure.design.http;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * HTTP client settings for calls to remote servers under flowable.design.remote.http. The
 * timeouts default to 5 seconds each, like HttpClientConfig's own.
 */
@ConfigurationProperties(prefix = "flowable.design.remote.http")
public class DesignRemoteHttpProperties {

    /**
     * Both flags start false and are bound from use-system-properties and disable-cert-verify.
     */
    private boolean useSystemProperties = false;
    private boolean disableCertVerify = false;
    /**
     * Defaults to 3; the setter does no checking, so zero or a negative number is stored as given.
     */
    private int requestRetryLimit = 3;
    /**
     * A bare number binds as milliseconds, since Spring Boot's Duration conversion assumes
     * milliseconds when no unit is given, so connect-timeout=5000 equals this five-second default.
     */
    private Duration connectTimeout = Duration.ofSeconds(5);
    private Duration socketTimeout = Duration.ofSeconds(5);
    private Duration connectionRequestTimeout = Duration.ofSeconds(5);

    public boolean isUseSystemProperties() {
        return useSystemProperties;
    }

    public void setUseSystemProperties(boolean useSystemProperties) {
        this.useSystemProperties = useSystemProperties;
    }

    public boolean isDisableCertVerify() {
        return disableCertVerify;
    }

    public void setDisableCertVerify(boolean disableCertVerify) {
        this.disableCertVerify = disableCertVerify;
    }

    public int getRequestRetryLimit() {
        return requestRetryLimit;
    }

    public void setRequestRetryLimit(int requestRetryLimit) {
        this.requestRetryLimit = requestRetryLimit;
    }

    public Duration getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Duration connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Duration getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(Duration socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public Duration getConnectionRequestTimeout() {
        return connectionRequestTimeout;
    }

    public void setConnectionRequestTimeout(Duration connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
    }
}
