/*
 * Request body for moving a package to another workspace. It carries the target workspace key plus
 * how to handle key clashes and cross-workspace references.
 */
package com.jalvibex.design.rest.service.api.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "PackageMoveWorkspaceRequest", description = "Request for moving a package to a different workspace")
public class PackageMoveWorkspaceRequest {

    /**
     * These two constants spell the values named in clashStrategy's description; the two below do
     * the same for conflictStrategy.
     */
    public static final String OVERWRITE_ON_CLASH = "overwriteOnClash";
    public static final String RENEW_KEY_ON_CLASH = "renewKeyOnClash";

    public static final String COPY_CONFLICTED_MODELS = "copyConflictedModels";
    public static final String COPY_CONFLICTED_SHARED_WORKSPACE_MODELS = "copyConflictedSharedWorkspaceModels";

    @ApiModelProperty("The key of the target workspace")
    protected String targetWorkspaceKey;

    /**
     * Both strategies are free strings, so nothing in this class checks them against the
     * constants. A null means the request sent no strategy.
     */
    @ApiModelProperty("renewKeyOnClash or overwriteOnClash. A clash occurs if the the key of a model already exists in the target workspace.")
    protected String clashStrategy;

    @ApiModelProperty("copyConflictedModels or copyConflictedSharedWorkspaceModels. A conflict occurs if a model of the app has a reference to a model in a different workspace," +
        " or if a model from a different workspace references to a model in the app.")
    protected String conflictStrategy;

    public String getTargetWorkspaceKey() {
        return targetWorkspaceKey;
    }

    public void setTargetWorkspaceKey(String targetWorkspaceKey) {
        this.targetWorkspaceKey = targetWorkspaceKey;
    }

    public String getClashStrategy() {
        return clashStrategy;
    }

    public void setClashStrategy(String clashStrategy) {
        this.clashStrategy = clashStrategy;
    }

    public String getConflictStrategy() {
        return conflictStrategy;
    }

    public void setConflictStrategy(String conflictStrategy) {
        this.conflictStrategy = conflictStrategy;
    }
}
