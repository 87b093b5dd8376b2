/*
 * Entry point for package documents. It hands out new create and update builders and new document
 * queries, each bound to this service's command executor, and runs get and delete as single
 * commands. A builder or query is created on every call, so the fields set on one never carry over
 * to another operation.
 */
package com.jalvibex.design.engine.impl.runtime.document;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceCreateBuilder;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceQuery;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentResourceUpdateBuilder;
import com.jalvibex.design.engine.api.runtime.document.PackageDocumentService;
import com.jalvibex.design.engine.impl.cmd.DeleteDocumentResourceCmd;
import com.jalvibex.design.engine.impl.cmd.GetDocumentResourceCmd;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class PackageDocumentServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements PackageDocumentService {

    public PackageDocumentServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public PackageDocumentResourceCreateBuilder createDocumentResourceCreateBuilder() {
        // Builders hold mutable fields, so use a new one for each document created.
        return new PackageDocumentResourceCreateBuilderImpl(getCommandExecutor());
    }

    @Override
    public PackageDocumentResourceUpdateBuilder createDocumentResourceUpdateBuilder() {
        // Both the model id and the resource id must be set on the returned builder before update
        // runs.
        return new PackageDocumentResourceUpdateBuilderImpl(getCommandExecutor());
    }

    @Override
    public ModelResource getDocumentResource(String packageModelId, String resourceId) {
        return commandExecutor.execute(new GetDocumentResourceCmd(packageModelId, resourceId));
    }

    @Override
    public void deleteDocumentResource(String packageModelId, String resourceId) {
        commandExecutor.execute(new DeleteDocumentResourceCmd(packageModelId, resourceId));
    }

    @Override
    public PackageDocumentResourceQuery createDocumentResourceQuery(String packageModelId) {
        // The model id is fixed for the query's lifetime; whether the model exists and is a
        // package model is checked only when the query runs, not here.
        return new PackageDocumentResourceQueryImpl(packageModelId, getCommandExecutor());
    }
}
