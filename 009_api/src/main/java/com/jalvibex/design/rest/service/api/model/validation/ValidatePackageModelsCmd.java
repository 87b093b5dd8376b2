/*
 * Validates every model of a package again and counts how many end with an "error" or "warning"
 * status. The command queries the package's models with their content, including models from the
 * shared and system workspaces. It runs the static validator on each model and writes the new
 * status back onto the model entity. The returned summary always has needsExecution false, since
 * every model in the query has just been validated.
 */
package com.jalvibex.design.rest.service.api.model.validation;

import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.api.validation.ModelValidationResult;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.validation.ModelValidatorImpl;

import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class ValidatePackageModelsCmd implements Command<PackageValidationSummaryResponse> {

    protected String packageModelId;
    protected String workspaceId;

    public ValidatePackageModelsCmd(String packageModelId, String workspaceId) {
        this.packageModelId = packageModelId;
        this.workspaceId = workspaceId;

    }

    @Override
    public PackageValidationSummaryResponse execute(CommandContext commandContext) {

        // Only the package id is checked; a null workspaceId is passed to the query unchanged.
        if (packageModelId == null) {
            throw new FlowableIllegalArgumentException("Package model id is null");
        }

        ModelService modelService = CommandContextUtil.getDesignEngineConfiguration(commandContext).getModelService();
        // Content is loaded because the validator works on each model's content. The shared and
        // system workspace models are included so that models the package refers to across
        // workspaces are validated too.
        List<Model> models = modelService.createModelQuery()
            .packageModelId(packageModelId)
            .workspaceId(workspaceId)
            .includeContent()
            .includeSharedWorkspaceModels()
            .includeSystemWorkspaceModels()
            .list();

        long modelErrors = 0;
        long modelWarnings = 0;
        for (Model model : models) {
            // The cast relies on the query returning ModelEntity instances; that lets the status
            // be written onto the entity below.
            ModelEntity modelEntity = (ModelEntity) model;
            ModelValidationResult result = ModelValidatorImpl.validate(modelEntity, commandContext);
            String validationStatus = result.getValidationStatus();
            // The new status is stored on the entity, so later summary queries can read it instead
            // of a stale or unavailable value.
            modelEntity.setValidationStatus(validationStatus);
            // Any other status, for example one without problems, is neither counted nor excluded
            // from the update above.
            if ("error".equals(validationStatus)) {
                modelErrors++;
            } else if ("warning".equals(validationStatus)) {
                modelWarnings++;
            }
        }

        return new PackageValidationSummaryResponse(modelErrors, modelWarnings, false);
    }
}
