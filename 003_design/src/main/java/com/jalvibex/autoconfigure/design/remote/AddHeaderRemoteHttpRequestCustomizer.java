/*
 * Adds a single header to outgoing remote HTTP requests and offers two factories that build an
 * Authorization header from fixed credentials or from a token supplier. A header already on the
 * request is left alone.
 */
package com.jalvibex.autoconfigure.design.remote;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Supplier;

import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpRequest;

public class AddHeaderRemoteHttpRequestCustomizer implements RemoteHttpClientHttpRequestCustomizer {

    protected final String headerName;
    protected final Supplier<String> headerValueProvider;

    public AddHeaderRemoteHttpRequestCustomizer(String headerName, Supplier<String> headerValueProvider) {
        this.headerName = headerName;
        this.headerValueProvider = headerValueProvider;
    }

    @Override
    public HttpRequest customize(HttpRequest request) {
        HttpHeaders httpHeaders = request.getHttpHeaders();
        // A request with no header map gets a new one attached, so the add below has a map to
        // write into.
        if (httpHeaders == null) {
            httpHeaders = new HttpHeaders();
            request.setHttpHeaders(httpHeaders);
        }

        // The value supplier is called only when the header is missing, so an existing value is
        // never replaced.
        if (!httpHeaders.containsKey(headerName)) {
            httpHeaders.add(headerName, headerValueProvider.get());
        }

        return request;
    }

    public static RemoteHttpClientHttpRequestCustomizer basicAuthorization(String username, String password) {
        String auth = username + ":" + password;
        // The value is computed once, here, and the lambda below returns that same string for
        // every request. Example: user "a" and password "b" give "a:b", which is Base64-encoded to
        // "Basic YTpi".
        String headerValue = "Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8));
        return new AddHeaderRemoteHttpRequestCustomizer("Authorization", () -> headerValue);

    }

    public static RemoteHttpClientHttpRequestCustomizer bearerAuthorization(Supplier<String> tokenProvider) {
        // The token supplier is called on each request, so a token that changes between calls is
        // picked up.
        return new AddHeaderRemoteHttpRequestCustomizer("Authorization", () -> "Bearer " + tokenProvider.get());

    }

}
