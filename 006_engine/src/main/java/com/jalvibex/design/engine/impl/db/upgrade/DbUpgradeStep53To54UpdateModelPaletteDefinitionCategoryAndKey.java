/*
 * Runs as the 53 to 54 upgrade step. It picks a palette category by probing the classpath, sets
 * that category on every row of the model and model history tables, then sets a palette key for
 * five model types. All four updates share the connection from the database configuration session,
 * which must come from the current command context.
 */
package com.jalvibex.design.engine.impl.db.upgrade;

import com.jalvibex.design.engine.api.ModelType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.impl.context.Context;
import org.flowable.common.engine.impl.db.DbUpgradeStep;
import org.flowable.common.engine.impl.db.SchemaManagerDatabaseConfiguration;
import org.springframework.core.io.ClassPathResource;

public class DbUpgradeStep53To54UpdateModelPaletteDefinitionCategoryAndKey implements DbUpgradeStep {

    @Override
    public void execute() throws Exception {
        // Computed once so that the category column and the keys in both tables use the same
        // value.
        String defaultPaletteCategoryType = determineDefaultPaletteCategoryType();
        SchemaManagerDatabaseConfiguration databaseConfiguration = getDatabaseConfiguration();

        String modelTableName = "ACT_DE_MODEL";
        String modelHistoryTableName = "ACT_DE_MODEL_HISTORY";

        // When the prefix names a schema, the table names are left unprefixed.
        if (!databaseConfiguration.isTablePrefixIsSchema()) {
            modelTableName = databaseConfiguration.getDatabaseTablePrefix() + modelTableName;
            modelHistoryTableName = databaseConfiguration.getDatabaseTablePrefix() + modelHistoryTableName;
        }
        Connection connection = databaseConfiguration.getConnection();

        // The key updates take the category as an argument rather than reading the column back, so
        // these two calls and the key calls do not depend on each other's order.
        updatePaletteDefinitionCategory(modelTableName, defaultPaletteCategoryType, connection);
        updatePaletteDefinitionCategory(modelHistoryTableName, defaultPaletteCategoryType, connection);

        updatePaletteDefinitionKey(modelTableName, defaultPaletteCategoryType, connection);
        updatePaletteDefinitionKey(modelHistoryTableName, defaultPaletteCategoryType, connection);

    }

    protected void updatePaletteDefinitionCategory(String tableName, String paletteDefinitionCategory, Connection connection) {
        // There is no where clause: every row gets the category, whatever its model type.
        try (PreparedStatement statement = connection.prepareStatement("update " + tableName + " set palette_def_category_ = ?")) {
            statement.setString(1, paletteDefinitionCategory);
            statement.executeUpdate();
        } catch (SQLException e) {
            // SQL errors are wrapped with the table name, which stops the upgrade step.
            throw new FlowableException("Failed to update palette def category for " + tableName, e);
        }

    }

    protected void updatePaletteDefinitionKey(String tableName, String paletteDefinitionCategory, Connection connection) {
        // One prepared statement is reused for five executions, one per model type; rows of any
        // other model type keep their existing key.
        try (PreparedStatement statement = connection.prepareStatement("update " + tableName + " set palette_def_key_ = ? where model_type = ?")) {

            for (ModelType modelType : List.of(ModelType.bpmn, ModelType.cmmn, ModelType.form, ModelType.page, ModelType.decisionService)) {
                // With category "work": bpmn gives "flowable-work-process-palette",
                // decisionService gives "flowable-work-drd-palette", and form, through name(),
                // gives "flowable-work-form-palette".
                String paletteDefinitionKey = switch (modelType) {
                    case bpmn -> "flowable-" + paletteDefinitionCategory + "-process-palette";
                    case cmmn -> "flowable-" + paletteDefinitionCategory + "-case-palette";
                    case decisionService -> "flowable-" + paletteDefinitionCategory + "-drd-palette";
                    default -> "flowable-" + paletteDefinitionCategory + "-" + modelType.name() + "-palette";
                };
                statement.setString(1, paletteDefinitionKey);
                // Rows are matched on the numeric database code of the type, not on its name.
                statement.setInt(2, modelType.dbCode());
                statement.executeUpdate();
            }

        } catch (SQLException e) {
            throw new FlowableException("Failed to update palette def category for " + tableName, e);
        }
    }

    protected SchemaManagerDatabaseConfiguration getDatabaseConfiguration() {
        // Needs an active command context; outside one, Context.getCommandContext() has nothing to
        // return the session from.
        return Context.getCommandContext().getSession(SchemaManagerDatabaseConfiguration.class);
    }

    /**
     * Probes in a fixed order and the first resource found wins, so "engage" takes precedence over
     * "work"; if neither exists, "core" is used.
     */
    protected static String determineDefaultPaletteCategoryType() {
        if (new ClassPathResource("com/jalvibex/engage/palette/engage.case.palette").exists()) {
            return "engage";
        }
        if (new ClassPathResource("com/jalvibex/platform/palette/work.case.palette").exists()) {
            return "work";
        }

        return "core";
    }
}
