/*
 * Builds a validation summary for one package from stored per-model validation statuses, without
 * running any validator. The command reads grouped counts through the
 * "modelValidationStatsByModelTypeAndValidation" statement and adds them up per status. Only the
 * "error" and "warning" totals are returned. It also reports whether some model that has a scoped
 * validator still lacks a known status, so the caller knows a full validation run is due.
 */
package com.jalvibex.design.rest.service.api.model.validation;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.validation.ScopedModelValidator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.db.DbSqlSession;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetPackageValidationSummaryCmd implements Command<PackageValidationSummaryResponse> {
    /**
     * Id of the package model; it is passed as the only parameter of the stats select.
     */
    protected String packageModelId;

    public GetPackageValidationSummaryCmd(String packageModelId) {
        this.packageModelId = packageModelId;
    }

    @Override
    public PackageValidationSummaryResponse execute(CommandContext commandContext) {
        // The id is checked here rather than in the constructor, so a null id fails only when the
        // command executor runs the command.
        if (packageModelId == null) {
            throw new FlowableIllegalArgumentException("Package model id is null");
        }

        DesignEngineConfiguration designEngineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        // The keys of this map are the model types that have a scoped validator. They are used
        // below to decide whether an unknown status matters.
        Map<ModelType, ScopedModelValidator> scopedModelValidators = designEngineConfiguration.getScopedModelValidators();

        List<ModelValidationStatusStatisticHolder> stats = getStats(commandContext);

        // This is a HashMap, so rows with a null status are summed under a null key and never
        // reach the "error" or "warning" totals.
        Map<String, Long> resultStats = new HashMap<>();

        boolean needsExecution = false;
        for (ModelValidationStatusStatisticHolder statistic : stats) {
            // Sum up the model counts per validation status
            Long existingModels = resultStats.computeIfAbsent(statistic.getValidationStatus(), s -> 0L);
            // Several rows can share a status when they differ in model type. For example, rows
            // (type A, error, 2), (type B, error, 3) and (type A, warning, 1) leave error=5 and
            // warning=1.
            resultStats.put(statistic.getValidationStatus(), existingModels + statistic.getCount());

            // Models with a validator but without a known status still need to be validated
            if (scopedModelValidators.containsKey(statistic.getModelType())
                && ("unavailable".equals(statistic.getValidationStatus())
                || statistic.getValidationStatus() == null)) {
                needsExecution = true;
            }
        }

        // A status that never occurred gives 0 through getOrDefault. Counts under any other
        // status, such as "unavailable", are left out of the response.
        return new PackageValidationSummaryResponse(
            resultStats.getOrDefault("error", 0L),
            resultStats.getOrDefault("warning", 0L),
            needsExecution
        );
    }

    /**
     * Runs the named select on the command context's DbSqlSession. It maps one
     * ModelValidationStatusStatisticHolder per returned row, filtered by the package model id.
     */
    protected List<ModelValidationStatusStatisticHolder> getStats(CommandContext commandContext) {
        Map<String, Object> parameters = Map.of(
            "packageModelId", packageModelId
        );
        return commandContext.getSession(DbSqlSession.class)
            .selectList("modelValidationStatsByModelTypeAndValidation", parameters);
    }
}
