// Stands in for the runtime platform's FlowableMailProperties.
package com.jalvibex.spring.boot.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * The mail server the engines send to: the same flowable.mail.server.host/port that Flowable's mail
 * task reads, with its defaults.
 */
@ConfigurationProperties(prefix = "flowable.mail.server")
public class FlowableMailProperties {

    private final String host;
    private final int port;

    public FlowableMailProperties(@DefaultValue("localhost") String host, @DefaultValue("1025") int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
