/*
 * Translates group keys into group ids using the query settings of the group properties.
 * getGroupIdsFromKeys reads the configured mapping type and passes the keys to the static
 * strategy. Any other type, null included, throws.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphGroupProperties;
import com.jalvibex.microsoft.graph.api.GraphGroupIdsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.flowable.common.engine.api.FlowableIllegalStateException;

public class DefaultDesignGraphGroupIdsProvider implements GraphGroupIdsProvider {
    
    protected static final String MAPPING_TYPE_STATIC = "static";
    
    protected DesignGraphGroupProperties groupProperties;
    
    public DefaultDesignGraphGroupIdsProvider(DesignGraphGroupProperties groupProperties) {
        this.groupProperties = groupProperties;
    }

    @Override
    public Collection<String> getGroupIdsFromKeys(Collection<String> groupKeys) {
        // The mapping type is read on every call, so properties swapped in through
        // setGroupProperties apply to the next call.
        String mappingType = groupProperties.getQuery().getGroupKeyMappingType();
        if (MAPPING_TYPE_STATIC.equals(mappingType)) {
            return determineGroupIdsFromKeysForStatic(groupKeys);
        } else {
            throw new FlowableIllegalStateException("groupKeyMapping type " + mappingType + " is unknown");
        }
    }
    
    protected Collection<String> determineGroupIdsFromKeysForStatic(Collection<String> groupKeys) {
        Map<String, String> groupMappings = groupProperties.getQuery().getValueGroup();
        // With no mappings, the caller's own collection comes back unchanged rather than a copy.
        if (groupMappings.isEmpty()) {
            return groupKeys;
        }

        List<String> groupIds = new ArrayList<>(groupKeys.size());
        for (String groupKey : groupKeys) {
            // Order and duplicates are kept. Unmapped keys pass through, e.g. map
            // {"admins"->"g-1"} turns ["admins","guests"] into ["g-1","guests"].
            groupIds.add(groupMappings.getOrDefault(groupKey, groupKey));
        }
        return groupIds;
    }

    public DesignGraphGroupProperties getGroupProperties() {
        return groupProperties;
    }

    public void setGroupProperties(DesignGraphGroupProperties groupProperties) {
        this.groupProperties = groupProperties;
    }
}
