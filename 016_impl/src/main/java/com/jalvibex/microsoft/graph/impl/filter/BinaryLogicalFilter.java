/*
 * Combines subfilters with the operator a subclass supplies, keeping them in append order in one
 * shared list that encode walks.
 */
package com.jalvibex.microsoft.graph.impl.filter;

import com.jalvibex.microsoft.graph.api.filter.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class BinaryLogicalFilter extends AbstractFilter {

    private final List<Filter> queryList;

    public BinaryLogicalFilter() {
        queryList = new ArrayList<>();
    }

    /**
     * With no subfilters nothing is appended; with one, that filter is written without extra
     * parentheses; with A, B and C under "and" the result is "(A and B and C)", with the operator
     * only between items.
     */
    @Override
    public StringBuilder encode(StringBuilder sb) {
        if (queryList.isEmpty()) {
            return sb;
        } else if (queryList.size() == 1) {
            return queryList.get(0).encode(sb);
        } else {
            sb.append('(');
            int querySize = queryList.size();
            for (int i = 0; i < querySize; i++) {
                Filter q = queryList.get(i);
                q.encode(sb);
                if (i < querySize - 1) {
                    sb.append(' ');
                    sb.append(getLogicalOperator());
                    sb.append(' ');
                }
            }
            sb.append(')');
            return sb;
        }
    }

    protected abstract String getLogicalOperator();

    public final BinaryLogicalFilter append(Filter query) {
        queryList.add(query);
        return this;
    }

    public final BinaryLogicalFilter appendAll(Collection<Filter> subQueries) {
        queryList.addAll(subQueries);
        return this;
    }

}
