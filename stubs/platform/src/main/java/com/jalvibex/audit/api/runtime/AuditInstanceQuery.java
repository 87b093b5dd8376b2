// Stands in for the runtime platform's AuditInstanceQuery.
package com.jalvibex.audit.api.runtime;

import java.util.List;
import java.util.function.Supplier;

/**
 * Query over the audit trail; list() gives all entries in the order they were written.
 */
public class AuditInstanceQuery {

    protected final Supplier<List<AuditInstance>> lister;

    public AuditInstanceQuery(Supplier<List<AuditInstance>> lister) {
        this.lister = lister;
    }

    public List<AuditInstance> list() {
        return lister.get();
    }
}
