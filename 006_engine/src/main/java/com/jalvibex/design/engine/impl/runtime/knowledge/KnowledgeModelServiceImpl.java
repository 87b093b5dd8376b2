/*
 * Serves as the entry point for managing files attached to knowledge-base models. Reads and
 * deletes run at once as commands on the engine's command executor. The two builder methods
 * instead hand that same executor to a new builder, so the create or update work only runs when
 * the caller finishes the builder.
 */
package com.jalvibex.design.engine.impl.runtime.knowledge;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelResource;
import com.jalvibex.design.engine.api.runtime.knowledge.KnowledgeModelService;
import com.jalvibex.design.engine.api.runtime.knowledge.KnowledgeResourceCreateBuilder;
import com.jalvibex.design.engine.api.runtime.knowledge.KnowledgeResourceUpdateBuilder;
import com.jalvibex.design.engine.impl.cmd.DeleteKnowledgeModelResourceCmd;
import com.jalvibex.design.engine.impl.cmd.GetKnowledgeModelResourceCmd;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class KnowledgeModelServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements KnowledgeModelService {

    public KnowledgeModelServiceImpl(DesignEngineConfiguration designEngineConfiguration) {
        super(designEngineConfiguration);
    }

    @Override
    public KnowledgeResourceCreateBuilder createKnowledgeResourceCreateBuilder() {
        return new KnowledgeResourceCreateBuilderImpl(commandExecutor);
    }

    @Override
    public KnowledgeResourceUpdateBuilder createKnowledgeResourceUpdateBuilder() {
        return new KnowledgeResourceUpdateBuilderImpl(commandExecutor);
    }

    @Override
    public ModelResource getKnowledgeModelResource(String modelId, String resourceId) {
        return commandExecutor.execute(new GetKnowledgeModelResourceCmd(modelId, resourceId));
    }

    @Override
    public void deleteKnowledgeModelResource(String modelId, String resourceId) {
        commandExecutor.execute(new DeleteKnowledgeModelResourceCmd(modelId, resourceId));
    }
}
