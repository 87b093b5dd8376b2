/*
 * Entry point for template model resources: creation and update return builders bound to the
 * inherited command executor, so their work runs only when the caller finishes the builder. Lookup
 * and deletion each run one command right away. Every operation goes through that executor, so
 * each runs inside a command context.
 */
package com.jalvibex.design.engine.impl.runtime.template;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.template.TemplateModelService;
import com.jalvibex.design.engine.api.runtime.template.TemplateResourceCreateBuilder;
import com.jalvibex.design.engine.api.runtime.template.TemplateResourceUpdateBuilder;
import com.jalvibex.design.engine.impl.cmd.DeleteTemplateModelResourceCmd;
import com.jalvibex.design.engine.impl.cmd.GetTemplateModelResourceCmd;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class TemplateModelServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements TemplateModelService {

    public TemplateModelServiceImpl(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public TemplateResourceCreateBuilder createTemplateResourceCreateBuilder() {
        // A new builder per call, so settings made for one creation never carry into another.
        return new TemplateResourceCreateBuilderImpl(commandExecutor);
    }

    @Override
    public TemplateResourceUpdateBuilder createTemplateResourceUpdateBuilder() {
        return new TemplateResourceUpdateBuilderImpl(commandExecutor);
    }

    @Override
    public ModelResource getTemplateModelResource(String modelId, String resourceId) {
        return commandExecutor.execute(new GetTemplateModelResourceCmd(modelId, resourceId));
    }

    @Override
    public void deleteTemplateModelResource(String modelId, String resourceId) {
        commandExecutor.execute(new DeleteTemplateModelResourceCmd(modelId, resourceId));
    }
}
