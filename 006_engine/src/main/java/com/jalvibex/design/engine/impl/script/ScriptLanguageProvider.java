package com.jalvibex.design.engine.impl.script;

import java.util.Collection;

/**
 * Provider for scripting languages that is able to provide a collection of available scripting languages
 *
 */
public interface ScriptLanguageProvider {

    /**
     * Returns the names of the scripting languages this provider offers.
     */
    Collection<String> getScriptingLanguages();

}
