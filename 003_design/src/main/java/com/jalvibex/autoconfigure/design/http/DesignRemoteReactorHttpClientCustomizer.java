/*
 * Returns a reconfigured Reactor Netty client, and callers feed each result into the next
 * customizer.
 */
package com.jalvibex.autoconfigure.design.http;

import reactor.netty.http.client.HttpClient;

@FunctionalInterface
public interface DesignRemoteReactorHttpClientCustomizer {
    HttpClient customize(final HttpClient client);
}
