/*
 * Runs after Spring Boot's WebClient auto-configuration, so that a WebClient.Builder bean can
 * already exist when the nested client classes check for one. It imports those classes in priority
 * order: WebClient, then Apache HttpClient 5, then Apache HttpClient 4. It also supplies the
 * HttpClientConfig that all three read, built from DesignRemoteHttpProperties unless the
 * application defines its own.
 */
package com.jalvibex.autoconfigure.design.http;

import java.time.Duration;

import org.flowable.http.common.impl.HttpClientConfig;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

@AutoConfiguration(afterName = "org.springframework.boot.webclient.autoconfigure.WebClientAutoConfiguration")
@ConditionalOnClass(HttpClientConfig.class)
@EnableConfigurationProperties(DesignRemoteHttpProperties.class)
@Import({
    DesignHttpClientConfiguration.SpringWebClient.class,
    DesignHttpClientConfiguration.ApacheHttpClient5.class,
    DesignHttpClientConfiguration.ApacheHttpClient.class,
})
public class DesignRemoteHttpClientAutoConfiguration {

    // Backs off when any HttpClientConfig bean exists, and that bean then drives the timeouts and
    // TLS of every client variant.
    @Bean
    @ConditionalOnMissingBean
    public HttpClientConfig designHttpClientConfig(final DesignRemoteHttpProperties properties) {
        final var config = new HttpClientConfig();
        config.setUseSystemProperties(properties.isUseSystemProperties());
        config.setDisableCertVerify(properties.isDisableCertVerify());
        config.setRequestRetryLimit(properties.getRequestRetryLimit());
        
        final var propertyMapper = PropertyMapper.get();
        // Durations become int milliseconds for the Flowable config, so a connect timeout of 30s
        // is stored as 30000.
        propertyMapper.from(properties::getConnectionRequestTimeout)
            .asInt(Duration::toMillis)
            .to(config::setConnectionRequestTimeout);
        propertyMapper.from(properties::getConnectTimeout)
            .asInt(Duration::toMillis)
            .to(config::setConnectTimeout);
        propertyMapper.from(properties::getSocketTimeout)
            .asInt(Duration::toMillis)
            .to(config::setSocketTimeout);
        
        return config;
    }
}
