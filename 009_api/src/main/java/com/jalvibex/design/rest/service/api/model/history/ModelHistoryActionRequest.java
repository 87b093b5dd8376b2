/*
 * Request body naming one history action; the nested enum has a single constant, useAsNewVersion,
 * and action stays null until set.
 */
package com.jalvibex.design.rest.service.api.model.history;

public class ModelHistoryActionRequest {

    protected Action action;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public enum Action {
        useAsNewVersion
    }
}
