/*
 * Contract for supplying one primary language code and any number of secondary language codes.
 */
package com.jalvibex.design.engine.impl.language;

import java.util.Collection;

public interface LanguageProvider {

    String getPrimaryLanguageCode();

    Collection<String> getSecondaryLanguageCodes();

}
