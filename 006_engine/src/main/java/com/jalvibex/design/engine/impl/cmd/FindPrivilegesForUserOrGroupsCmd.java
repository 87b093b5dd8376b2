/*
 * Gathers privilege names for a user and their groups from one query for matching privilege
 * mappings. The names are folded into a set, so a privilege granted both directly and through a
 * group, or through several groups, appears once.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntity;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

/**
 * Collects the names of the privileges granted to the user or to any of the groups, each once.
 */
public class FindPrivilegesForUserOrGroupsCmd implements Command<Collection<String>> {

    protected final String userId;
    /**
     * Both values go to the query unchanged; this command does not check either one for null or
     * empty.
     */
    protected final Collection<String> groups;

    public FindPrivilegesForUserOrGroupsCmd(String userId, Collection<String> groups) {
        this.userId = userId;
        this.groups = groups;
    }

    @Override
    public Collection<String> execute(CommandContext commandContext) {
        // LinkedHashSet drops repeated names but keeps the order the mappings were returned in.
        // For example, mappings for "edit", "view", "edit" yield ["edit", "view"].
        Set<String> privileges = new LinkedHashSet<>();
        for (DesignPrivilegeMappingEntity mapping : CommandContextUtil.getDesignEngineConfiguration(commandContext).getEntityManagers()
                .getPrivilegeMappingEntityManager().findPrivilegeMappingsForUserOrGroups(userId, groups)) {
            privileges.add(mapping.getPrivilege());
        }
        return privileges;
    }
}
