/*
 * Callback that changes a WebClient.Builder in place before the Flowable WebClient client wraps
 * it.
 */
package com.jalvibex.autoconfigure.design.http;

import org.springframework.web.reactive.function.client.WebClient;

@FunctionalInterface
public interface DesignRemoteHttpClientWebClientCustomizer {
    void customize(final WebClient.Builder client);
}
