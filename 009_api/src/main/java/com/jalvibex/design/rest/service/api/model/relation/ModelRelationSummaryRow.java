package com.jalvibex.design.rest.service.api.model.relation;

/**
 * One row of the parent relation summary query: a summary type and its count.
 */
public class ModelRelationSummaryRow {

    protected String summaryType;
    protected long count;

    public String getSummaryType() {
        return summaryType;
    }

    public void setSummaryType(String summaryType) {
        this.summaryType = summaryType;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
