/*
 * Immutable value holding an instance count for one tenant at one instant, tagged with a scope
 * type and sub-type; the static factories fill in the scope strings.
 */
package com.jalvibex.license;

import java.time.Instant;

public final class InstanceCount {

    private final String tenantId;
    private final Instant timestamp;

    private final long count;

    private final String scopeType;
    private final String scopeSubType;

    /**
     * Instances are created through the static factories; no argument is checked, so any field may
     * be null.
     */
    protected InstanceCount(String tenantId, Instant timestamp,
                            long count, String scopeType, String scopeSubType) {
        this.tenantId = tenantId;
        this.timestamp = timestamp;
        this.count = count;
        this.scopeType = scopeType;
        this.scopeSubType = scopeSubType;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Instant getTimestamp() {
        return timestamp;
    }

    public long getCount() {
        return count;
    }

    public String getScopeType() {
        return scopeType;
    }

    public String getScopeSubType() {
        return scopeSubType;
    }

    /**
     * Top-level process instances: scope type "bpmn" and sub-type "root".
     */
    public static InstanceCount rootProcessCount(String tenantId, Instant timestamp, long count) {
        return instanceCount(tenantId, timestamp, count, "bpmn", "root");
    }

    /**
     * Process instances that are not top-level: "bpmn" with "non-root".
     */
    public static InstanceCount processCount(String tenantId, Instant timestamp, long count) {
        return instanceCount(tenantId, timestamp, count, "bpmn", "non-root");
    }

    /**
     * Top-level case instances: "cmmn" with "root".
     */
    public static InstanceCount rootCaseCount(String tenantId, Instant timestamp, long count) {
        return instanceCount(tenantId, timestamp, count, "cmmn", "root");
    }

    /**
     * Case instances that are not top-level: "cmmn" with "non-root".
     */
    public static InstanceCount caseCount(String tenantId, Instant timestamp, long count) {
        return instanceCount(tenantId, timestamp, count, "cmmn", "non-root");
    }

    /**
     * General form for any other scope type and sub-type pair; all the other factories delegate
     * here.
     */
    public static InstanceCount instanceCount(String tenantId, Instant timestamp, long count, String scopeType, String scopeSubType) {
        return new InstanceCount(tenantId, timestamp, count, scopeType, scopeSubType);
    }

}
