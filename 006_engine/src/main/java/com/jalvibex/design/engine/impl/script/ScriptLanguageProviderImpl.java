/*
 * Holds a fixed set of scripting language names, given once at construction and returned as is.
 */
package com.jalvibex.design.engine.impl.script;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

public class ScriptLanguageProviderImpl implements ScriptLanguageProvider {

    protected final Collection<String> scriptingLanguages;

    public ScriptLanguageProviderImpl(Collection<String> scriptingLanguages) {
        // Copying into a LinkedHashSet drops duplicates but keeps first-seen order; a null
        // argument yields an empty immutable set.
        if (scriptingLanguages != null) {
            this.scriptingLanguages = new LinkedHashSet<>(scriptingLanguages);
        } else {
            this.scriptingLanguages = Collections.emptySet();
        }
    }

    @Override
    public Collection<String> getScriptingLanguages() {
        return scriptingLanguages;
    }
}
