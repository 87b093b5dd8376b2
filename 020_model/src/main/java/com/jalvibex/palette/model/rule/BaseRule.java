package com.jalvibex.palette.model.rule;

/**
 * A stencil rule applies to every stencil that has its role.
 */
public abstract class BaseRule {

    protected String role;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }
}
