package com.jalvibex.autoconfigure.design.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;

/**
 * Settings of the palette REST API servlet under flowable.palette.
 */
@ConfigurationProperties(prefix = "flowable.palette")
public class FlowablePaletteProperties {

    @NestedConfigurationProperty
    private final FlowableServlet servlet = new FlowableServlet("/palette-api", "Palette REST API");

    public FlowableServlet getServlet() {
        return servlet;
    }

    /**
     * Path, name and load-on-startup of one REST dispatcher servlet. The path is mapped as
     * path + "/*".
     */
    public static class FlowableServlet {

        private String path;
        private String name;
        /**
         * A negative value initialises the servlet on its first request.
         */
        private int loadOnStartup = -1;

        public FlowableServlet(String path, String name) {
            this.path = path;
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getLoadOnStartup() {
            return loadOnStartup;
        }

        public void setLoadOnStartup(int loadOnStartup) {
            this.loadOnStartup = loadOnStartup;
        }
    }
}
