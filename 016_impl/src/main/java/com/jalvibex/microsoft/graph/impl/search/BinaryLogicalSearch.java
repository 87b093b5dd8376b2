/*
 * Keeps an ordered list of child searches and writes them into one shared builder, joined by the
 * operator that a subclass supplies.
 */
package com.jalvibex.microsoft.graph.impl.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BinaryLogicalSearch extends AbstractSearch {

    private final List<Search> queryList;

    public BinaryLogicalSearch() {
        this.queryList = new ArrayList<>();
    }

    @Override
    public StringBuilder encode(StringBuilder sb) {
        // With no children nothing is written, so an empty group adds no parentheses.
        if (queryList.isEmpty()) {
            return sb;
        }

        // A single child is written bare, with no parentheses and no operator.
        if (queryList.size() == 1) {
            return queryList.get(0).encode(sb);
        }

        sb.append('(');

        int querySize = queryList.size();
        for (int i = 0; i < querySize; i++) {
            Search search = queryList.get(i);

            search.encode(sb);

            // The operator goes only between children, so three terms give (a AND b AND c).
            if (i < querySize - 1) {
                sb.append(' ');
                sb.append(getLogicalOperator());
                sb.append(' ');
            }
        }
        sb.append(')');

        return sb;
    }

    protected abstract String getLogicalOperator();

    public final BinaryLogicalSearch append(Search query) {
        queryList.add(query);
        return this;
    }

    public final BinaryLogicalSearch appendAll(Collection<Search> subQueries) {
        queryList.addAll(subQueries);
        return this;
    }
}
