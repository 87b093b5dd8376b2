// Stands in for the runtime platform's AuditInstance.
package com.jalvibex.audit.api.runtime;

import java.util.Map;

/**
 * One audit trail entry: its type and its payload (for model entries: message and category).
 */
public class AuditInstance {

    protected final String type;
    protected final Map<String, Object> payload;

    public AuditInstance(String type, Map<String, Object> payload) {
        this.type = type;
        this.payload = payload;
    }

    public String getType() {
        return type;
    }

    public Map<String, Object> getPayload() {
        return payload;
    }
}
