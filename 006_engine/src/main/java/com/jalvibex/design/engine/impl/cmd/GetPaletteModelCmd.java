/*
 * Returns the parsed palette model of a deployed palette definition. A null id is rejected.
 * Otherwise the definition is looked up through the deployment manager and resolved to get its
 * model. An unknown id yields null instead of an error.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.deployer.PaletteDeploymentManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.model.PaletteModel;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetPaletteModelCmd implements Command<PaletteModel> {
    
    protected String paletteDefinitionId;
    
    public GetPaletteModelCmd(String paletteDefinitionId) {
        this.paletteDefinitionId = paletteDefinitionId;
    }

    @Override
    public PaletteModel execute(CommandContext commandContext) {
    	// Only null is rejected here; an empty id is passed on to the lookup.
    	if(paletteDefinitionId == null) {
    		throw new FlowableIllegalArgumentException("paletteDefinitionId is null");
    	}
        PaletteDeploymentManager deploymentManager = CommandContextUtil.getDesignEngineConfiguration(commandContext).getDeploymentManager();
                
        PaletteDefinition paletteDefinition = deploymentManager.findDeployedPaletteDefinitionById(paletteDefinitionId);
        if (paletteDefinition != null) {
        	// Resolving through the deployment manager yields the object that holds the palette
        	// model, which is returned directly.
        	return deploymentManager.resolvePaletteDefinition(paletteDefinition).getPaletteModel();
        }
        return null;
    }
}
