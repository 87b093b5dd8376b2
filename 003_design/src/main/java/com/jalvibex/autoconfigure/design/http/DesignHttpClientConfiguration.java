/*
 * Registers the one FlowableHttpClient bean, backed by Spring WebClient on Reactor Netty, by
 * Apache HttpClient 5 or by Apache HttpClient 4, chosen by flowable.http.client-type and by what
 * is on the classpath. Each nested class backs off once a FlowableHttpClient exists, and all of
 * them match when the property is unset, so the first one in import order whose conditions hold
 * wins. On the WebClient path, the builder customizers run first. The default builder customizer
 * builds a pooled Reactor client and passes it through the Reactor customizers, which apply
 * timeouts and TLS from HttpClientConfig.
 */
package com.jalvibex.autoconfigure.design.http;

import io.netty.channel.ChannelOption;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.InsecureTrustManagerFactory;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.impl.async.HttpAsyncClientBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.flowable.http.common.api.client.FlowableHttpClient;
import org.flowable.http.common.impl.HttpClientConfig;
import org.flowable.http.common.impl.apache.ApacheHttpComponentsFlowableHttpClient;
import org.flowable.http.common.impl.apache.client5.ApacheHttpComponents5FlowableHttpClient;
import org.flowable.http.common.impl.spring.reactive.SpringWebClientFlowableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.netty.http.client.HttpClient;
import reactor.netty.resources.ConnectionProvider;

class DesignHttpClientConfiguration {

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnBean(WebClient.Builder.class)
    @ConditionalOnMissingBean(FlowableHttpClient.class)
    @ConditionalOnClass(HttpClient.class)
    @ConditionalOnProperty(name = "flowable.http.client-type", havingValue = "springWebClient", matchIfMissing = true)
    @EnableConfigurationProperties(DesignRemoteHttpSpringWebClientProperties.class)
    static class SpringWebClient {
        protected static final Logger LOGGER = LoggerFactory.getLogger(SpringWebClient.class);

        @Bean
        FlowableHttpClient flowableHttpClient(final WebClient.Builder builder, final ObjectProvider<DesignRemoteHttpClientWebClientCustomizer> customizers) {
            // Customizers change the shared builder in ordered-stream order and must all finish
            // before the return, because the Flowable client is built from the builder as it
            // stands.
            customizers.orderedStream().forEach(c -> c.customize(builder));
            return new SpringWebClientFlowableHttpClient(builder);
        }

        /**
         * Order 100 places this default among the other Reactor customizers, so ones ordered after
         * it receive its configured client and can override its settings. A bean with this name
         * replaces it.
         */
        @Bean
        @Order(100)
        @ConditionalOnMissingBean(name = "defaultFlowableReactorHttpClientWebClientCustomizer")
        DesignRemoteReactorHttpClientCustomizer defaultFlowableReactorHttpClientWebClientCustomizer(final HttpClientConfig httpClientConfig,
                final DesignRemoteHttpSpringWebClientProperties webClientProperties) {
            final var properties = webClientProperties.getNetty();
            return httpClient -> {
                var actualHttpClient = httpClient;
                // With certificate verification disabled, TLS uses a trust manager that accepts
                // any server certificate. If building the SSL context throws, the error is logged
                // and the client keeps its earlier TLS settings.
                if (httpClientConfig.isDisableCertVerify()) {
                    try {
                        final var sslContext = SslContextBuilder.forClient()
                            .trustManager(InsecureTrustManagerFactory.INSTANCE)
                            .build();
                        actualHttpClient = actualHttpClient.secure(spec -> spec.sslContext(sslContext));
                    } catch (Exception e) {
                        LOGGER.error("Could not configure HTTP Client SSL self signed strategy", e);
                    }
                }
                // Reactor Netty clients are immutable, so each call returns a new client and the
                // whole chain must be returned. Both timeouts are in milliseconds; for example, a
                // socket timeout of 5000 fails a read after five seconds of silence on a
                // connection.
                return actualHttpClient.compress(properties.isCompressionEnabled())
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, httpClientConfig.getConnectTimeout())
                    .doOnConnected(
                        conn -> conn.addHandlerLast(new ReadTimeoutHandler(httpClientConfig.getSocketTimeout(), TimeUnit.MILLISECONDS)))
                    .httpResponseDecoder(spec -> spec.maxHeaderSize((int) properties.getMaxHeaderSize().toBytes()));
            };
        }

        @Bean
        @ConditionalOnMissingBean(name = "defaultFlowableHttpClientWebClientCustomizer")
        DesignRemoteHttpClientWebClientCustomizer defaultFlowableHttpClientWebClientCustomizer(final DesignRemoteHttpSpringWebClientProperties properties,
                final ObjectProvider<DesignRemoteReactorHttpClientCustomizer> customizers) {
            return webClientBuilder -> {
                final var nettyProperties = properties.getNetty();
                // Each run of this customizer creates a new pool named flowableHttpClient, capped
                // at maxConnections (500 by default).
                HttpClient httpClient = HttpClient.create(
                    ConnectionProvider.builder("flowableHttpClient")
                        .maxConnections(nettyProperties.getMaxConnections())
                        .build());
                // Reactor customizers are resolved here, when the client bean applies this
                // customizer, and each one receives the previous one's result.
                for (final DesignRemoteReactorHttpClientCustomizer customizer : customizers.orderedStream().toList()) {
                    httpClient = customizer.customize(httpClient);
                }

                webClientBuilder.clientConnector(new ReactorClientHttpConnector(httpClient));
                // Caps how many bytes the default codecs buffer for a body. maxSize defaults to -1
                // KB, which becomes -1024 here.
                webClientBuilder.codecs(codecs -> codecs.defaultCodecs().maxInMemorySize((int) properties.getMaxSize().toBytes()));
            };
        }
    }

    /**
     * Selected for apacheHttpClient5 or an unset type when the HttpClient 5 async builder is
     * present and no client bean has been registered yet.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(HttpAsyncClientBuilder.class)
    @ConditionalOnMissingBean(FlowableHttpClient.class)
    @ConditionalOnProperty(name = "flowable.http.client-type", havingValue = "apacheHttpClient5", matchIfMissing = true)
    static class ApacheHttpClient5 {

        /**
         * Spring calls close on this client when the context shuts down.
         */
        @Bean(destroyMethod = "close")
        ApacheHttpComponents5FlowableHttpClient flowableHttpClient(final HttpClientConfig httpClientConfig) {
            return new ApacheHttpComponents5FlowableHttpClient(httpClientConfig);
        }
    }

    /**
     * Last fallback: with the type unset, it registers only if both earlier classes were skipped.
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(HttpClientBuilder.class)
    @ConditionalOnMissingBean(FlowableHttpClient.class)
    @ConditionalOnProperty(name = "flowable.http.client-type", havingValue = "apacheHttpClient4", matchIfMissing = true)
    static class ApacheHttpClient {

        @Bean
        ApacheHttpComponentsFlowableHttpClient flowableHttpClient(final HttpClientConfig httpClientConfig) {
            return new ApacheHttpComponentsFlowableHttpClient(httpClientConfig);
        }
    }
}
