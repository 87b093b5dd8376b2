/*
 * Service contract used by the REST layer for model creation, model details state and keeping an
 * app model's JSON list of pages in step with page models.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;

import java.util.Collection;

public interface ModelResourceService {

    Model createModel(Model model, ModelCreateRequest request);

    Model createModel(Workspace workspace, ModelCreateRequest request);

    Collection<ModelDetailsState> getModelDetailsState(Model model, Workspace workspace);

    void addPageToAppJson(Model appModel, Model pageModel);

    void deletePageFromAppJson(Model appModel, String pageKey);
}
