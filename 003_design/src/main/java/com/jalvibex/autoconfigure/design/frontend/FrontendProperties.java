package com.jalvibex.autoconfigure.design.frontend;

import java.util.HashMap;
import java.util.Map;

/**
 * Frontend settings bound from flowable.design.frontend: feature flags handed to the frontend, and
 * whether the index page inlines its CSS and JS files.
 */
public class FrontendProperties {

    /**
     * Never null; flowable.design.frontend.features.<name>=true|false fills it.
     */
    private Map<String, Boolean> features = new HashMap<>();

    private boolean inlineCss = false;
    private boolean inlineJs = false;

    public Map<String, Boolean> getFeatures() {
        return features;
    }

    public void setFeatures(Map<String, Boolean> features) {
        this.features = features;
    }

    public boolean isInlineCss() {
        return inlineCss;
    }

    public void setInlineCss(boolean inlineCss) {
        this.inlineCss = inlineCss;
    }

    public boolean isInlineJs() {
        return inlineJs;
    }

    public void setInlineJs(boolean inlineJs) {
        this.inlineJs = inlineJs;
    }
}
