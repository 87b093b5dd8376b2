/*
 * Mutable holder describing one function parameter: the types and variable scopes it accepts, and
 * whether it takes variable arguments. The setters keep the given collections by reference, so
 * later changes to a caller's collection show through the getters.
 */
package com.jalvibex.design.engine.api.expression;

import java.util.Collection;

public class FunctionParameterInfo {

    /**
     * Null until setAllowedTypes is called.
     */
    protected Collection<String> allowedTypes;
    protected Collection<String> allowedVariableScopes;
    /**
     * False by default.
     */
    protected boolean varArgs;

    public Collection<String> getAllowedTypes() {
        return allowedTypes;
    }

    public void setAllowedTypes(Collection<String> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    public Collection<String> getAllowedVariableScopes() {
        return allowedVariableScopes;
    }

    public void setAllowedVariableScopes(Collection<String> allowedVariableScopes) {
        this.allowedVariableScopes = allowedVariableScopes;
    }

    public boolean isVarArgs() {
        return varArgs;
    }

    public void setVarArgs(boolean varArgs) {
        this.varArgs = varArgs;
    }
}
