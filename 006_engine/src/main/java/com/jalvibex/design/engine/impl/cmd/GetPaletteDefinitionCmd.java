/*
 * Finds a palette definition by id, or by key and tenant, and returns its deployed form from the
 * deployment manager. The inherited resolver picks the definition from whichever arguments are
 * set. If nothing is found it returns null rather than raising an error; a found definition is
 * fetched again by its id through the deployment manager.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDefinition;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class GetPaletteDefinitionCmd extends AbstractNeedsPaletteDefinitionCmd implements Command<PaletteDefinition> {

    protected String definitionId;
    protected String definitionKey;
    protected String tenantId;

    public GetPaletteDefinitionCmd(String definitionId, String definitionKey, String tenantId) {
        this.definitionId = definitionId;
        this.definitionKey = definitionKey;
        this.tenantId = tenantId;
    }

    @Override
    public PaletteDefinition execute(CommandContext commandContext) {
        PaletteDefinition definition = resolveOptionalPaletteDefinition(commandContext, definitionId, definitionKey, tenantId);

        if (definition != null) {
            return CommandContextUtil.getDesignEngineConfiguration(commandContext).getDeploymentManager()
                    .findDeployedPaletteDefinitionById(definition.getId());
        }

        return null;
    }

    /**
     * Factory for lookup by id alone; key and tenant stay null.
     */
    public static GetPaletteDefinitionCmd byId(String definitionId) {
        return new GetPaletteDefinitionCmd(definitionId, null, null);
    }

    /**
     * Factory for lookup by key within a tenant; the id stays null.
     */
    public static GetPaletteDefinitionCmd byKeyAndTenantId(String definitionKey, String tenantId) {
        return new GetPaletteDefinitionCmd(null, definitionKey, tenantId);
    }
}
