// Stands in for the runtime platform's CompleteFormRepresentation.
package com.jalvibex.platform.service.task;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values and the outcome a task form is completed with.
 */
public class CompleteFormRepresentation {

    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected String outcome;

    public Map<String, Object> getValues() {
        return values;
    }

    public void setValues(String key, Object value) {
        values.put(key, value);
    }

    public String getOutcome() {
        return outcome;
    }

    public void setOutcome(String outcome) {
        this.outcome = outcome;
    }
}
