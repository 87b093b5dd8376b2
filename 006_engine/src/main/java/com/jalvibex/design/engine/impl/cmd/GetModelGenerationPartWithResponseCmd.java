/*
 * Loads a model generation part by id through the entity manager lookup that also includes its
 * response. The result is returned unchanged, and no validation is done here.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetModelGenerationPartWithResponseCmd implements Command<ModelGenerationPart> {

    /**
     * Id of the generation part; it is passed to the lookup as given.
     */
    protected String id;
    
    public GetModelGenerationPartWithResponseCmd(String id) {
        this.id = id;
    }
    
    @Override
    public ModelGenerationPart execute(CommandContext commandContext) {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        
        return engineConfiguration.getEntityManagers().getModelGenerationPartEntityManager().findByIdWithResponse(id);
    }
}
