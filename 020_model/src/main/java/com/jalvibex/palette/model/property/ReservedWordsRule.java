package com.jalvibex.palette.model.property;

import java.util.Set;

/**
 * Validation rule stored under the "reserved-words" id: the value must not be one of the words
 * within the given scopes. evaluateScope is "true", "false" or the id of a property that holds
 * the scope.
 */
public class ReservedWordsRule extends BasePropertyValidationRule {

    public static String RESERVED_WORDS_ID = "reserved-words";

    protected Set<String> scopes;
    protected Set<String> words;
    protected String evaluateScope;

    public ReservedWordsRule() {
        super(RESERVED_WORDS_ID);
    }

    public Set<String> getScopes() {
        return scopes;
    }

    public void setScopes(Set<String> scopes) {
        this.scopes = scopes;
    }

    public Set<String> getWords() {
        return words;
    }

    public void setWords(Set<String> words) {
        this.words = words;
    }

    public String getEvaluateScope() {
        return evaluateScope;
    }

    public void setEvaluateScope(String evaluateScope) {
        this.evaluateScope = evaluateScope;
    }
}
