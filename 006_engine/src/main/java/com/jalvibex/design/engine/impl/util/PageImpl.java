/*
 * Mutable page bean. Data, total, start, sort and order are stored through setters with no checks,
 * while the size is computed from the data list on every call, so it cannot disagree with the
 * items held.
 */
package com.jalvibex.design.engine.impl.util;

import com.jalvibex.design.engine.api.Page;

import java.util.List;

/**
 * A page as read from a remote query response. Its size is the number of items it holds.
 */
public class PageImpl<T> implements Page<T> {

    protected List<T> data;
    protected long total;
    protected int start;
    protected String sort;
    protected String order;

    @Override
    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    @Override
    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    @Override
    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    @Override
    public int getSize() {
        // A null list counts as zero items. Example: 10 items set with a total of 57 give size 10
        // and total 57, because total is stored separately.
        return data != null ? data.size() : 0;
    }

    @Override
    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    @Override
    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
