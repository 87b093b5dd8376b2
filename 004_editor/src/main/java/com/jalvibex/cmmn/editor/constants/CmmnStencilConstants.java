package com.jalvibex.cmmn.editor.constants;

/**
 * Stencil ids of the shapes that CmmnJsonConverter handles itself rather than through an element
 * converter. The names must not repeat the STENCIL_* names of EditorJsonConstants, since classes
 * implement both interfaces.
 */
public interface CmmnStencilConstants {

    String STENCIL_CASE_DIAGRAM = "CMMNDiagram";
    String STENCIL_CASE_PLAN_MODEL = "CasePlanModel";
    String STENCIL_EXPANDED_STAGE = "ExpandedStage";
    String STENCIL_STAGE = "Stage";
    String STENCIL_EXPANDED_PLAN_FRAGMENT = "ExpandedPlanFragment";
    String STENCIL_ENTRY_CRITERION = "EntryCriterion";
    String STENCIL_EXIT_CRITERION = "ExitCriterion";
    String STENCIL_CONNECTOR = "Connector";
}
