/*
 * Looks up a deployed palette definition by id and returns the JSON form of its palette model, run
 * as an engine command inside a command context. The deployment manager from the design engine
 * configuration finds the definition and then resolves it, and the JSON node is read from that
 * resolved result.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.impl.deployer.PaletteDeploymentManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetPaletteModelJsonNodeCmd implements Command<JsonNode> {

    protected String paletteDefinitionId;

    public GetPaletteModelJsonNodeCmd(String paletteDefinitionId) {
        this.paletteDefinitionId = paletteDefinitionId;
    }

    @Override
    public JsonNode execute(CommandContext commandContext) {
        if (paletteDefinitionId == null) {
            throw new FlowableIllegalArgumentException("paletteDefinitionId is null");
        }

        PaletteDeploymentManager deploymentManager = CommandContextUtil.getDesignEngineConfiguration(commandContext).getDeploymentManager();

        PaletteDefinition paletteDefinition = deploymentManager.findDeployedPaletteDefinitionById(paletteDefinitionId);
        // An unknown id is not an error here: the command returns null instead of throwing.
        if (paletteDefinition != null) {
            return deploymentManager.resolvePaletteDefinition(paletteDefinition).getPaletteModelJsonNode();
        }

        return null;
    }
}
