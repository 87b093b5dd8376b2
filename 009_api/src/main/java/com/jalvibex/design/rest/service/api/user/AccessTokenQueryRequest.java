/*
 * Holds the filter, sort and paging parameters of an access-token list request; paging and sort
 * fields come from PaginateRequest. Each filter field stays null when the client omits it, and
 * AccessTokenMapperImpl.mapToQuery copies only the non-null ones onto the engine query. The static
 * sort map decides which sort names DesignCurrentUserResource hands on to PaginateListUtil.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.impl.idm.DesignAccessTokenQueryProperty;

import io.swagger.annotations.ApiParam;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.PaginateRequest;

public class AccessTokenQueryRequest extends PaginateRequest {

    /**
     * Keys are the sort values a client may send, each mapped to the engine query property used
     * for ordering; the map is filled once in the static block and shared by every request.
     */
    protected static final Map<String, QueryProperty> allowedAccessTokenSortProperties = new HashMap<>();

    static {
        allowedAccessTokenSortProperties.put("creationTime", DesignAccessTokenQueryProperty.CREATION_TIME);
        allowedAccessTokenSortProperties.put("expirationTime", DesignAccessTokenQueryProperty.EXPIRATION_TIME);
        allowedAccessTokenSortProperties.put("name", DesignAccessTokenQueryProperty.NAME);
    }

    /**
     * Free-text filter passed to the query's searchText method; how it matches is decided by the
     * query.
     */
    protected String searchText;
    protected String name;
    protected Instant createdBefore;
    protected Instant createdAfter;
    /**
     * Boxed so that an absent parameter is null; only TRUE adds the without-expiration
     * restriction, so false behaves like omitting it.
     */
    protected Boolean withoutExpiration;
    /**
     * Converted to java.util.Date when copied to the query, as are the other Instant filters.
     */
    protected Instant expiresBefore;
    protected Instant expiresAfter;

    public String getSearchText() {
        return searchText;
    }

    @ApiParam("Only return tokens matching the given searching text.")
    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public String getName() {
        return name;
    }

    @ApiParam("Only return tokens matching the given name.")
    public void setName(String name) {
        this.name = name;
    }

    public Instant getCreatedBefore() {
        return createdBefore;
    }

    @ApiParam(value = "Only return tokens created before the given ISO 8601 date.", type = "string", format = "date-time")
    public void setCreatedBefore(Instant createdBefore) {
        this.createdBefore = createdBefore;
    }

    public Instant getCreatedAfter() {
        return createdAfter;
    }

    @ApiParam(value = "Only return tokens created after the given ISO 8601 date.", type = "string", format = "date-time")
    public void setCreatedAfter(Instant createdAfter) {
        this.createdAfter = createdAfter;
    }

    public Boolean getWithoutExpiration() {
        return withoutExpiration;
    }

    @ApiParam("Only return tokens that do not have an expiration date.")
    public void setWithoutExpiration(Boolean withoutExpiration) {
        this.withoutExpiration = withoutExpiration;
    }

    public Instant getExpiresBefore() {
        return expiresBefore;
    }

    @ApiParam(value = "Only return tokens expiring before the given date.", type = "string")
    public void setExpiresBefore(Instant expiresBefore) {
        this.expiresBefore = expiresBefore;
    }

    public Instant getExpiresAfter() {
        return expiresAfter;
    }

    @ApiParam(value = "Only return tokens expiring after the given date.", type = "string")
    public void setExpiresAfter(Instant expiresAfter) {
        this.expiresAfter = expiresAfter;
    }

}
