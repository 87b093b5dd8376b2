package com.jalvibex.autoconfigure.design.security;

import java.util.Arrays;
import java.util.stream.Stream;

/**
 * Groups of URL patterns for static front-end resources; getPatterns streams the patterns of one
 * group.
 */
public enum DesignStaticResourceLocation {

    CSS("/*.css", "/custom/custom.css"), JS("/*.js", "/custom/custom.js"), FAVICON("/favicon.*"),
    HOME("/", "/index.html", "/flowable-frontend-configuration"),
    IMAGES("/*.png", "/*.svg"), FONTS("/*.ttf");

    private final String[] patterns;

    DesignStaticResourceLocation(String... patterns) {
        this.patterns = patterns;
    }

    public Stream<String> getPatterns() {
        return Arrays.stream(this.patterns);
    }

}
