/*
 * Looks up a deployed palette definition by id through the deployment manager and returns whatever
 * that lookup gives. The id is passed on unchecked, so null ids and unknown ids are handled by the
 * deployment manager.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetDeploymentPaletteDefinitionCmd implements Command<PaletteDefinition> {
    
    protected String paletteDefinitionId;
    
    public GetDeploymentPaletteDefinitionCmd(String paletteDefinitionId) {
        this.paletteDefinitionId = paletteDefinitionId;
    }

    @Override
    public PaletteDefinition execute(CommandContext commandContext) {
        return CommandContextUtil.getDesignEngineConfiguration(commandContext).getDeploymentManager()
        	    .findDeployedPaletteDefinitionById(paletteDefinitionId);
    }
}
