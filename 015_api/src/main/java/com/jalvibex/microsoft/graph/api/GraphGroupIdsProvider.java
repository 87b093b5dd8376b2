package com.jalvibex.microsoft.graph.api;

import java.util.Collection;

/**
 * Gets group ids for group keys
 *
 */
public interface GraphGroupIdsProvider {

    /**
     * Provide group IDs for a list of group keys
     * @param userKeys The keys to query for.
     */
    public Collection<String> getGroupIdsFromKeys(Collection<String> userKeys);

}
