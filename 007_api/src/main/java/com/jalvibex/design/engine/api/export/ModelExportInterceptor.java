/*
 * Hooks run on a model as it leaves the design app, with one method for each kind of model. Every
 * method receives the model in its own form: JSON nodes for app, plugin, form, work, template and
 * plugin task models, Flowable BPMN, CMMN and DMN objects, an array node for template variations,
 * and plain text for Liquibase. Each method returns a value of the same type as its input, so an
 * implementation can hand back the input changed or return a replacement. Each method also gets a
 * ModelExportContext for the single model and a WorkspaceExportContext for the workspace-wide
 * export.
 */
package com.jalvibex.design.engine.api.export;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.palette.model.PaletteModel;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.dmn.model.DmnDefinition;

/**
 * Interceptor for handling models just before they are exported from the design app.
 * Each type of model has its own method, which receives the model together with
 * the provided ModelExportContext and WorkspaceExportContext.
 *
 */
public interface ModelExportInterceptor {

    ObjectNode interceptAppModelExport(ObjectNode appModelNode, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    ObjectNode interceptPluginModelExport(ObjectNode pluginModelNode, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    /**
     * Only the CMMN, BPMN and form hooks also receive the app's PaletteModel, so palette-dependent
     * rewriting is possible only for these three model types.
     */
    CmmnModel interceptCmmnModelExport(CmmnModel cmmnModel, PaletteModel appPalette, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    BpmnModel interceptBpmnModelExport(BpmnModel bpmnModel, PaletteModel appPalette, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    ObjectNode interceptFormModelExport(ObjectNode formModelNode, PaletteModel appPalette, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    DmnDefinition interceptDmnModelExport(DmnDefinition dmnDefinition, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    ObjectNode interceptWorkModelExport(ObjectNode workModelNode, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    ObjectNode interceptTemplateModelExport(ObjectNode templateModelNode, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    /**
     * Variations arrive together as one array node, not one call per variation.
     */
    ArrayNode interceptTemplateVariationModelsExport(ArrayNode variationModelsNode, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    /**
     * The Liquibase model is passed and returned as raw text, not parsed.
     */
    String interceptLiquibaseModelExport(String liquibaseModelContent, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);

    ObjectNode interceptPluginTaskModelExport(ObjectNode pluginTaskModelNode, ModelExportContext modelExportContext, WorkspaceExportContext workspaceExportContext);
}
