/*
 * Returns the palette definition categories from the entity manager's no-argument query, with no
 * tenant filter. The class is marked for removal; the tenant-aware command takes a tenant id
 * instead.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

@Deprecated(forRemoval = true)
public class GetPaletteDefinitionCategoriesCmd implements Command<List<String>> {

    @Override
    public List<String> execute(CommandContext commandContext) {
        return CommandContextUtil.getPaletteDefinitionEntityManager(commandContext).getPaletteDefinitionCategories();
    }
}
