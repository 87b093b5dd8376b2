/*
 * Adapts the deprecated AppRevisionQuery API onto a PackageRevisionQuery that is passed in. Each
 * filter and ordering call is forwarded unchanged to that wrapped query, and then this adapter is
 * returned so calls can be chained. The adapter keeps no criteria of its own: every condition
 * lives in the wrapped query, so calls made on that instance directly also change what this
 * adapter returns. count, singleResult, list and listPage run the wrapped query and cast its
 * results to the app revision types.
 */
package com.jalvibex.design.engine.impl.history;

import com.jalvibex.design.engine.api.history.AppRevision;
import com.jalvibex.design.engine.api.history.AppRevisionQuery;
import com.jalvibex.design.engine.api.history.PackageRevisionQuery;

import java.util.List;

import org.flowable.common.engine.api.query.Query;
import org.flowable.common.engine.api.query.QueryProperty;

/**
 * @deprecated please use {@link PackageRevisionQuery}
 */
@Deprecated
public class AppRevisionQueryImpl implements AppRevisionQuery {

    /**
     * Holds every criterion for this adapter and does all execution.
     */
    protected final PackageRevisionQuery packageRevisionQuery;

    public AppRevisionQueryImpl(PackageRevisionQuery packageRevisionQuery) {
        this.packageRevisionQuery = packageRevisionQuery;
    }

    @Override
    public AppRevisionQuery id(String id) {
        packageRevisionQuery.id(id);
        return this;
    }

    @Override
    public AppRevisionQuery appModelId(String appModelId) {
        // The app model id is the package model id, so it filters on packageModelId.
        packageRevisionQuery.packageModelId(appModelId);
        return this;
    }

    @Override
    public AppRevisionQuery key(String key) {
        packageRevisionQuery.key(key);
        return this;
    }

    @Override
    public AppRevisionQuery searchText(String searchText) {
        packageRevisionQuery.searchText(searchText);
        return this;
    }

    @Override
    public AppRevisionQuery tenantId(String tenantId) {
        packageRevisionQuery.tenantId(tenantId);
        return this;
    }

    @Override
    public AppRevisionQuery workspaceId(String workspaceId) {
        packageRevisionQuery.workspaceId(workspaceId);
        return this;
    }

    @Override
    public AppRevisionQuery orderByCreated() {
        packageRevisionQuery.orderByCreated();
        return this;
    }

    @Override
    public AppRevisionQuery orderByKey() {
        packageRevisionQuery.orderByKey();
        return this;
    }

    @Override
    public AppRevisionQuery asc() {
        packageRevisionQuery.asc();
        return this;
    }

    @Override
    public AppRevisionQuery desc() {
        packageRevisionQuery.desc();
        return this;
    }

    @Override
    public AppRevisionQuery orderBy(QueryProperty property) {
        packageRevisionQuery.orderBy(property);
        return this;
    }

    @Override
    public AppRevisionQuery orderBy(QueryProperty property, Query.NullHandlingOnOrder nullHandlingOnOrder) {
        packageRevisionQuery.orderBy(property, nullHandlingOnOrder);
        return this;
    }

    @Override
    public long count() {
        return packageRevisionQuery.count();
    }

    @Override
    public AppRevision singleResult() {
        // The cast succeeds only when the returned PackageRevision is also an AppRevision;
        // otherwise a ClassCastException is thrown here.
        return (AppRevision) packageRevisionQuery.singleResult();
    }

    @Override
    public List<AppRevision> list() {
        // The raw List cast is unchecked, so elements are not checked at this point. A mismatch
        // shows up only when a caller reads an element as an AppRevision.
        return (List) packageRevisionQuery.list();
    }

    @Override
    public List<AppRevision> listPage(int firstResult, int maxResults) {
        return (List) packageRevisionQuery.listPage(firstResult, maxResults);
    }
}
