/*
 * Fluent Flowable query over custom component projects, where each criterion narrows the result
 * and returns the query for chaining.
 */
package com.jalvibex.design.engine.api.customcomponent;

import org.flowable.common.engine.api.query.Query;

public interface CustomComponentProjectQuery extends Query<CustomComponentProjectQuery, CustomComponentProject> {
    
    CustomComponentProjectQuery id(String id);
    CustomComponentProjectQuery key(String key);
    CustomComponentProjectQuery name(String name);
    CustomComponentProjectQuery nameLike(String nameLike);
    CustomComponentProjectQuery nameLikeIgnoreCase(String nameLike);
    CustomComponentProjectQuery state(String state);
    /**
     * Excludes projects in the given state, for example
     * stateNotEquals(CustomComponentProjectState.INSTALLED).
     */
    CustomComponentProjectQuery stateNotEquals(String state);
    /**
     * The two hash filters are separate because a project records its uploaded and installed
     * bundle hashes independently.
     */
    CustomComponentProjectQuery uploadedBundleHash(String uploadedBundleHash);
    CustomComponentProjectQuery installedBundleHash(String installedBundleHash);
    CustomComponentProjectQuery appKey(String appKey);
    CustomComponentProjectQuery workspaceKey(String workspaceKey);
    CustomComponentProjectQuery tenantId(String tenantId);

    CustomComponentProjectQuery orderByKey();
    CustomComponentProjectQuery orderByName();
}
