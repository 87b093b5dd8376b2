/*
 * Serves as the public entry point for model generations and their parts, and uses the
 * commandExecutor inherited from CommonEngineServiceImpl. The builder and query factory methods
 * only create objects bound to that executor, so no work runs until the caller calls save or a
 * query result method. The fetch and delete methods build their commands and run them straight
 * away.
 */
package com.jalvibex.design.engine.impl.generation;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.generation.ModelGenerationBuilder;
import com.jalvibex.design.engine.api.generation.ModelGenerationPart;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartBuilder;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartQuery;
import com.jalvibex.design.engine.api.generation.ModelGenerationPartUpdateBuilder;
import com.jalvibex.design.engine.api.generation.ModelGenerationQuery;
import com.jalvibex.design.engine.api.generation.ModelGenerationService;
import com.jalvibex.design.engine.api.generation.ModelGenerationUpdateBuilder;
import com.jalvibex.design.engine.impl.cmd.DeleteModelGenerationByIdCmd;
import com.jalvibex.design.engine.impl.cmd.DeleteModelGenerationPartByIdCmd;
import com.jalvibex.design.engine.impl.cmd.GetModelGenerationPartWithResponseCmd;

import org.flowable.common.engine.impl.service.CommonEngineServiceImpl;

public class ModelGenerationServiceImpl extends CommonEngineServiceImpl<DesignEngineConfiguration> implements ModelGenerationService {
    
    public ModelGenerationServiceImpl(DesignEngineConfiguration engineConfiguration) {
        super(engineConfiguration);
    }
    
    @Override
    public ModelGenerationPart getModelGenerationPartWithResponse(String id) {
        // Runs immediately; the lookup itself and its behaviour for an unknown id belong to the
        // command.
        return commandExecutor.execute(new GetModelGenerationPartWithResponseCmd(id));
    }

    @Override
    public ModelGenerationBuilder createModelGenerationBuilder() {
        return new ModelGenerationBuilderImpl(commandExecutor);
    }
    
    @Override
    public ModelGenerationUpdateBuilder createModelGenerationUpdateBuilder(String id) {
        // The id is passed through unchecked; it is first used by the lookup when save runs.
        return new ModelGenerationUpdateBuilderImpl(id, commandExecutor);
    }
    
    @Override
    public ModelGenerationQuery createModelGenerationQuery() {
        return new ModelGenerationQueryImpl(commandExecutor);
    }
    
    @Override
    public ModelGenerationPartBuilder createModelGenerationPartBuilder() {
        return new ModelGenerationPartBuilderImpl(commandExecutor);
    }
    
    @Override
    public ModelGenerationPartUpdateBuilder createModelGenerationPartUpdateBuilder(String id) {
        // Unlike the generation update builder, this constructor throws at once for a null or
        // empty id.
        return new ModelGenerationPartUpdateBuilderImpl(id, commandExecutor);
    }
    
    @Override
    public ModelGenerationPartQuery createModelGenerationPartQuery() {
        return new ModelGenerationPartQueryImpl(commandExecutor);
    }

    @Override
    public void deleteModelGeneration(String id) {
        // Each delete runs as its own command through the shared executor.
        commandExecutor.execute(new DeleteModelGenerationByIdCmd(id));
    }

    @Override
    public void deleteModelGenerationPart(String id) {
        commandExecutor.execute(new DeleteModelGenerationPartByIdCmd(id));
    }

}
