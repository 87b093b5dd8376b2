/*
 * Wraps another FlowableHttpClient so that each request first passes through a chain of
 * request-rewriting functions before the wrapped client prepares it. The chain and the wrapped
 * client are fixed at construction.
 */
package com.jalvibex.autoconfigure.design.http;

import java.util.Collection;
import java.util.function.Function;

import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.client.ExecutableHttpRequest;
import org.flowable.http.common.api.client.FlowableHttpClient;

public class CustomizableHttpClient implements FlowableHttpClient {
    protected final FlowableHttpClient delegate;
    protected final Collection<Function<HttpRequest, HttpRequest>> customizers;

    public CustomizableHttpClient(final FlowableHttpClient delegate, final Collection<Function<HttpRequest, HttpRequest>> customizers) {
        this.delegate = delegate;
        this.customizers = customizers;
    }

    @Override
    public ExecutableHttpRequest prepareRequest(HttpRequest request) {
        HttpRequest httpRequest = request;
        // Each customizer receives the previous one's result, in collection iteration order, and
        // an empty collection forwards the original request unchanged.
        for (Function<HttpRequest, HttpRequest> customizer : customizers) {
            httpRequest = customizer.apply(httpRequest);
        }
        
        return delegate.prepareRequest(httpRequest);
    }
}
