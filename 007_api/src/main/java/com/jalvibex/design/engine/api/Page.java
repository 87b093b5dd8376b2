/*
 * One slice of results with total count, start, size, sort and order.
 */
package com.jalvibex.design.engine.api;

import java.util.List;

public interface Page<T> {

    List<T> getData();

    long getTotal();

    int getStart();

    int getSize();

    String getSort();

    String getOrder();
}
