/*
 * A Flowable command that summarizes where a model is used. execute checks the model id, runs one
 * named SQL query through the DbSqlSession with the model and package ids, and folds the returned
 * rows into a ModelParentRelationSummary. Each row carries a summary type and a count, and the
 * fold copies the known types onto the summary's fields.
 */
package com.jalvibex.design.rest.service.api.model.relation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.db.DbSqlSession;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class ComputeModelParentRelationSummaryCmd implements Command<ModelParentRelationSummary> {

    protected final String modelId;
    /**
     * Not checked here and passed to the query unchanged, even when null or empty.
     */
    protected final String packageModelId;

    public ComputeModelParentRelationSummaryCmd(String modelId, String packageModelId) {
        this.modelId = modelId;
        this.packageModelId = packageModelId;
    }

    @Override
    public ModelParentRelationSummary execute(CommandContext commandContext) {
        // Only modelId is required; a null or empty id fails before any query runs.
        if (StringUtils.isEmpty(modelId)) {
            throw new FlowableIllegalArgumentException("modelId is empty");
        }

        List<ModelRelationSummaryRow> summaryRows = selectSummaryRows(commandContext);

        return createModelParentRelationSummary(summaryRows);
    }

    protected List<ModelRelationSummaryRow> selectSummaryRows(CommandContext commandContext) {
        // The keys must match the parameter names used by the mapped statement
        // selectModelParentRelationsSummary.
        Map<String, String> parameters = new HashMap<>();
        parameters.put("modelId", modelId);
        parameters.put("packageModelId", packageModelId);

        return commandContext.getSession(DbSqlSession.class)
                .selectList("selectModelParentRelationsSummary", parameters);
    }

    protected ModelParentRelationSummary createModelParentRelationSummary(List<ModelRelationSummaryRow> summaryRows) {
        ModelParentRelationSummary summary = new ModelParentRelationSummary();

        // Rows with an unknown type are skipped, and a type seen twice keeps the later row's
        // count. With no rows the summary keeps its defaults: both counts 0 and usedInPackage
        // false.
        for (ModelRelationSummaryRow summaryRow : summaryRows) {
            String summaryType = summaryRow.getSummaryType();
            if ("usedInPackagesCount".equals(summaryType)) {
                summary.setPackageCount(summaryRow.getCount());
            } else if ("usedByModelsCount".equals(summaryType)) {
                summary.setModelsCount(summaryRow.getCount());
            } else if ("directlyIncluded".equals(summaryType)) {
                // The count becomes a flag: 1 or 3 sets usedInPackage to true, while 0 leaves it
                // false.
                summary.setUsedInPackage(summaryRow.getCount() > 0);
            }
        }

        return summary;
    }
}
