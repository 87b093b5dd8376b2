/*
 * Serves as the public service for model history and package revisions. Queries come straight from
 * the entity managers on the engine configuration and run later when the caller executes them.
 * Deletes and export go through the command executor as commands. The deprecated app revision
 * methods reuse the package implementations: the builder is the same class, and the query is a
 * package revision query wrapped in the app adapter.
 */
package com.jalvibex.design.engine.impl.history;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.history.AppRevisionBuilder;
import com.jalvibex.design.engine.api.history.AppRevisionQuery;
import com.jalvibex.design.engine.api.history.ModelHistoryQuery;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.history.PackageRevisionBuilder;
import com.jalvibex.design.engine.api.history.PackageRevisionQuery;
import com.jalvibex.design.engine.impl.cmd.DeleteHistoryModelsByModelIdCmd;
import com.jalvibex.design.engine.impl.cmd.DeletePackageRevisionByIdCmd;
import com.jalvibex.design.engine.impl.cmd.GetPackageRevisionExportBytesCmd;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class ModelHistoryServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements ModelHistoryService {

    public ModelHistoryServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public ModelHistoryQuery createModelHistoryQuery() {
        // Returns an unexecuted query; nothing touches the database until count or list is called
        // on it.
        return configuration.getEntityManagers().getModelHistoryEntityManager().createModelHistoryQuery();
    }

    @Override
    public void deleteAllHistoryModelsByModelId(String modelId) {
        commandExecutor.execute(new DeleteHistoryModelsByModelIdCmd(modelId));
    }

    @Deprecated
    @Override
    public AppRevisionBuilder createAppRevisionBuilder() {
        // Gives the same builder type as createPackageRevisionBuilder, because
        // PackageRevisionBuilderImpl implements AppRevisionBuilder. Each call returns a fresh
        // builder with no state shared between calls.
        return new PackageRevisionBuilderImpl(getCommandExecutor());
    }

    @Override
    public PackageRevisionBuilder createPackageRevisionBuilder() {
        return new PackageRevisionBuilderImpl(getCommandExecutor());
    }

    @Deprecated
    @Override
    public AppRevisionQuery createAppRevisionQuery() {
        // Each call wraps a new package revision query, so separate app revision queries never
        // share criteria.
        return new AppRevisionQueryImpl(createPackageRevisionQuery());
    }

    @Override
    public PackageRevisionQuery createPackageRevisionQuery() {
        return configuration.getEntityManagers().getPackageRevisionEntityManager().createPackageRevisionQuery();
    }

    @Override
    public byte[] getPackageRevisionExportBytes(String packageRevisionId) {
        // Runs as a command, so the stored bytes are read inside a command context.
        return commandExecutor.execute(new GetPackageRevisionExportBytesCmd(packageRevisionId));
    }

    @Override
    public void deletePackageRevision(String packageRevisionId) {
        commandExecutor.execute(new DeletePackageRevisionByIdCmd(packageRevisionId));
    }

}
