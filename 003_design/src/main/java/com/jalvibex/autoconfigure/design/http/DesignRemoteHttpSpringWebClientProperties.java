/*
 * Binds the settings under flowable.design.remote.http.client.spring-web-client that size the
 * WebClient in-memory body buffer and set the Reactor Netty pool size, compression and response
 * header limit. These settings are bound only when the WebClient client configuration is active.
 */
package com.jalvibex.autoconfigure.design.http;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.boot.convert.DataSizeUnit;
import org.springframework.util.unit.DataSize;
import org.springframework.util.unit.DataUnit;

@ConfigurationProperties(prefix = "flowable.design.remote.http.client.spring-web-client")
public class DesignRemoteHttpSpringWebClientProperties {
    /**
     * The default of -1 kilobytes becomes -1024 bytes once it is passed to the codec limit.
     */
    private DataSize maxSize = DataSize.ofKilobytes(-1);

    /**
     * This field is final and has no setter, so nested keys such as netty.max-connections bind
     * into this existing instance through its getter.
     */
    @NestedConfigurationProperty
    private final DesignRemoteHttpSpringWebClientProperties.Netty netty = new DesignRemoteHttpSpringWebClientProperties.Netty();

    public DataSize getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(DataSize maxSize) {
        this.maxSize = maxSize;
    }

    public Netty getNetty() {
        return netty;
    }

    public static class Netty {
        /**
         * Upper bound of each connection pool that the default WebClient customizer builds.
         */
        private int maxConnections = 500;
        private boolean compressionEnabled = true;
        /**
         * A bare number such as 16384 binds as bytes.
         */
        @DataSizeUnit(DataUnit.BYTES)
        private DataSize maxHeaderSize = DataSize.ofBytes(8192);

        public int getMaxConnections() {
            return maxConnections;
        }

        public void setMaxConnections(int maxConnections) {
            this.maxConnections = maxConnections;
        }

        public boolean isCompressionEnabled() {
            return compressionEnabled;
        }

        public void setCompressionEnabled(boolean compressionEnabled) {
            this.compressionEnabled = compressionEnabled;
        }

        public DataSize getMaxHeaderSize() {
            return maxHeaderSize;
        }

        public void setMaxHeaderSize(DataSize maxHeaderSize) {
            this.maxHeaderSize = maxHeaderSize;
        }
    }
}
