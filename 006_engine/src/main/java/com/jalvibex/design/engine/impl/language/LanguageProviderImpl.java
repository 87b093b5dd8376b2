/*
 * Stores a primary language code and a set of secondary codes, both given once at construction,
 * and returns them as stored.
 */
package com.jalvibex.design.engine.impl.language;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class LanguageProviderImpl implements LanguageProvider {

    protected final String primaryLanguageCode;
    protected final Collection<String> secondaryLanguageCodes;

    public LanguageProviderImpl(String primaryLanguageCode) {
        this(primaryLanguageCode, null);
    }

    public LanguageProviderImpl(String primaryLanguageCode, Collection<String> secondaryLanguageCodes) {
        this.primaryLanguageCode = primaryLanguageCode;
        if (secondaryLanguageCodes != null) {
            // Copies the codes into a LinkedHashSet, which drops duplicates but keeps the order
            // they were first seen, so later changes to the caller's collection do not show here.
            this.secondaryLanguageCodes = new LinkedHashSet<>(secondaryLanguageCodes);
        } else {
            // With no secondary codes, the getter returns an empty list rather than null.
            this.secondaryLanguageCodes = Collections.emptyList();
        }
    }

    @Override
    public String getPrimaryLanguageCode() {
        return primaryLanguageCode;
    }

    @Override
    public Collection<String> getSecondaryLanguageCodes() {
        return secondaryLanguageCodes;
    }
}
