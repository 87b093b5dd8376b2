/*
 * Functional hook that modifies an outgoing HttpRequest. apply delegates to customize, so
 * instances also work wherever a Function is expected, such as with andThen.
 */
package com.jalvibex.autoconfigure.design.remote;

import java.util.function.Function;

import org.flowable.http.common.api.HttpRequest;

@FunctionalInterface
public interface RemoteHttpClientHttpRequestCustomizer extends Function<HttpRequest, HttpRequest> {

    HttpRequest customize(HttpRequest httpRequest);

    @Override
    default HttpRequest apply(HttpRequest httpRequest) {
        return customize(httpRequest);
    }

}
