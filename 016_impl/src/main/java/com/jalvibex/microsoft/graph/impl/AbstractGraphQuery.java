/*
 * Runs list and count queries for a Flowable query object against an OData-style HTTP API, with
 * request paths and filters supplied by subclasses through prepareGraphQuery. The query is a list
 * of AND groups, each holding OR alternatives (paths with an optional extra filter), plus a base
 * filter and search applied to every path. executeCount requests $count per path, sums within each
 * OR group and takes the minimum across groups. executeList either sends one paged request and
 * slices firstResult/maxResults locally, or requests every path and unions results by id inside
 * each OR group and intersects them across groups. A total count seen in list responses is cached
 * in lastCount and cleared whenever withFilter or withSearch changes the criteria.
 */
package com.jalvibex.microsoft.graph.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.microsoft.graph.api.filter.Filter;
import com.jalvibex.microsoft.graph.impl.filter.AndFilter;
import com.jalvibex.microsoft.graph.impl.filter.OrFilter;
import com.jalvibex.microsoft.graph.impl.search.OrSearch;
import com.jalvibex.microsoft.graph.impl.search.Search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.flowable.common.engine.api.query.Query;
import org.flowable.common.engine.impl.db.ListQueryParameterObject;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.query.AbstractQuery;
import org.flowable.http.common.api.HttpHeaders;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.client.FlowableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public abstract class AbstractGraphQuery<T extends Query<?, ?>, U> extends AbstractQuery<T, U> {

    /**
     * OData system query option names used as URL parameter keys; $count is also appended as a
     * path segment in countByPath.
     */
    private static final String QUERY_PARAM_COUNT = "$count";
    private static final String QUERY_PARAM_ORDER_BY = "$orderby";
    private static final String QUERY_PARAM_SELECT = "$select";
    private static final String QUERY_PARAM_EXPAND = "$expand";
    private static final String QUERY_PARAM_FILTER = "$filter";
    private static final String QUERY_PARAM_SEARCH = "$search";
    private static final String QUERY_PARAM_TOP = "$top";

    /**
     * Upper bound for maxResults and for any $top value sent; the paging loop in executeList also
     * treats it as the first page's size when locating firstResult.
     */
    private static final int MAX_RESULTS_LIMIT = 999;

    /**
     * Compared case-insensitively in createOrderByClauses to reject a descending sort on this
     * attribute.
     */
    private static final String ATTRIBUTE_ID = "id";

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final ObjectMapper objectMapper;
    protected final String baseUrl;

    /**
     * Keyed so a later withFilter call with the same key replaces the earlier filter; this class
     * only writes these maps, and subclasses turn them into a GraphQuery.
     */
    protected Map<String, Filter> filtersMap = new HashMap<>();
    protected Map<String, Search> searchMap = new HashMap<>();

    protected Long lastCount;

    /**
     * baseUrl is the prefix each query path is appended to when URLs are built.
     */
    protected AbstractGraphQuery(ObjectMapper objectMapper, String baseUrl) {
        this.objectMapper = objectMapper;
        this.baseUrl = baseUrl;
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        // A count cached by an earlier executeList is returned here, so no count request is made
        // after a list call with unchanged criteria.
        if (lastCount != null) {
            return lastCount;
        }

        GraphQuery graphQuery = prepareGraphQuery();
        if (logger.isDebugEnabled()) {
            logger.debug("Executing query count using {}", graphQuery);
        }

        // Outer list is the AND groups, each inner collection the OR alternatives of one group.
        List<Collection<GraphQueryPath>> andQueryPaths = graphQuery.queryPaths();
        if (andQueryPaths.isEmpty()) {
            throw new FlowableException("Programmatic error. The query paths should never be empty");
        }

        // One request object is shared; countByPath overwrites its URL for each path, keeping the
        // headers.
        HttpRequest request = createHttpRequest();

        // Caches counts only for paths without an extra filter, keyed by path string, so a
        // repeated unfiltered path costs one request.
        Map<String, Long> countByPath = new HashMap<>();
        // Starts at Long.MAX_VALUE so the first group's sum becomes the count through Math.min.
        long count = Long.MAX_VALUE;
        for (Collection<GraphQueryPath> orQueryPaths : andQueryPaths) {
            long orCount = 0;
            for (GraphQueryPath orQueryPath : orQueryPaths) {
                Filter additionalFilter = orQueryPath.filter();

                long queryCount;
                if (additionalFilter == null) {
                    // If there isn't an additional filter then all values for that path can be reused
                    // within the query as the base filter is already applied.
                    Long cachedCount = countByPath.get(orQueryPath.path());
                    if (cachedCount != null) {
                        queryCount = cachedCount;
                    } else {
                        queryCount = countByPath(request, orQueryPath, graphQuery);
                        countByPath.put(orQueryPath.path(), queryCount);
                    }
                } else {
                    queryCount = countByPath(request, orQueryPath, graphQuery);
                }

                orCount += queryCount;
            }

            // Example: groups [[A,B],[C]] with counts A=3, B=4, C=5 give orCount 7 then 5, so the
            // result is min(7,5)=5.
            count = Math.min(count, orCount);
            // A group summing to zero means nothing can match all groups, so the remaining groups
            // are not requested.
            if (count == 0) {
                break;
            }
        }

        return count;
    }

    @Override
    public List<U> executeList(CommandContext commandContext) {
        // Checked before any request is made.
        if (maxResults > MAX_RESULTS_LIMIT) {
            throw new FlowableIllegalArgumentException("The maximum number of maxResults is limited to " + MAX_RESULTS_LIMIT);
        }

        GraphQuery graphQuery = prepareGraphQuery();

        if (logger.isDebugEnabled()) {
            logger.debug("Executing query list using {}", graphQuery);
        }

        MultiValueMap<String, String> defaultQueryParams = new LinkedMultiValueMap<>();
        // Asks for @odata.count in the response body so the total can be cached in lastCount.
        defaultQueryParams.add(QUERY_PARAM_COUNT, "true");

        List<String> orderByClauses = createOrderByClauses();
        if (!orderByClauses.isEmpty()) {
            defaultQueryParams.add(QUERY_PARAM_ORDER_BY, String.join(",", orderByClauses));
        }

        Collection<String> selectAttributes = getSelectAttributes();
        if (!selectAttributes.isEmpty()) {
            defaultQueryParams.add(QUERY_PARAM_SELECT, String.join(",", selectAttributes));
        }

        String expand = getExpand();
        if (StringUtils.isNotEmpty(expand)) {
            defaultQueryParams.add(QUERY_PARAM_EXPAND, expand);
        }

        HttpRequest request = createHttpRequest();
        List<Collection<GraphQueryPath>> andQueryPaths = graphQuery.queryPaths();
        if (andQueryPaths.isEmpty()) {
            throw new FlowableException("Programmatic error. The query paths should never be empty");
        }

        // A single AND group with a single path can be paged directly on the server.
        if (andQueryPaths.size() == 1 && andQueryPaths.get(0).size() == 1) {
            // If there are no OR conditions or a single path and no additional filters then
            // set the top value to first_result + max_results.

            int totalExpectedResults = -1;
            if (maxResults > 0) {
                // We don't ask for more than 999 results per page.
                totalExpectedResults = firstResult + maxResults;
                // Example: firstResult 10, maxResults 20 gives top 30; firstResult 990, maxResults
                // 20 gives 1010, clamped to top 999.
                int top = Math.min(totalExpectedResults, MAX_RESULTS_LIMIT);
                defaultQueryParams.add(QUERY_PARAM_TOP, String.valueOf(top));
            }

            GraphQueryPath queryPath = andQueryPaths.get(0).iterator().next();

            QueryResult<U> queryResult = queryByPath(request, queryPath, graphQuery, defaultQueryParams);
            // The count is -1 when the body has no @odata.count, so lastCount is only set from a
            // real total.
            if (queryResult.count() >= 0) {
                lastCount = queryResult.count();
            }

            List<U> results = queryResult.results();

            if (totalExpectedResults > 0 && !results.isEmpty()) {
                // Example: firstResult 990, maxResults 20 and full pages of 999: page one gives
                // subList(990, 999), 9 items; then firstResultInPage becomes 990-999=-9, so page
                // two gives subList(0, 11) and the loop stops at 20 items.
                if (totalExpectedResults >= MAX_RESULTS_LIMIT) {
                    // The data is paged in chunks of 999 items. For example: 0 - 998, 999 - 1997, etc..
                    // The pages are followed until the page containing firstResult is found,
                    // and only the required maxResults are taken from that page and the following ones.

                    int processedResults = 0;
                    List<U> resultsForPage = new ArrayList<>(maxResults);
                    int firstResultInPage = firstResult;
                    while (processedResults < totalExpectedResults) {
                        // Subtracting the size of the page just processed moves the offset into
                        // the next page's coordinates; a value of 0 or less means the wanted range
                        // has already begun.
                        firstResultInPage -= processedResults;
                        processedResults = results.size();

                        if (firstResultInPage <= 0) {
                            // Takes from the page start only as many items as are still missing.
                            resultsForPage.addAll(
                                    results.subList(0, Math.min(maxResults - resultsForPage.size(), results.size()))
                            );
                        } else if (firstResultInPage <= MAX_RESULTS_LIMIT && firstResultInPage < results.size()) {
                            // The range starts inside this page, so the slice begins at the offset
                            // and is capped by both the remaining need and the page size.
                            resultsForPage.addAll(
                                    results.subList(firstResultInPage, Math.min(firstResultInPage + maxResults - resultsForPage.size(), results.size()))
                            );
                        }

                        if (resultsForPage.size() >= maxResults) {
                            break;
                        }

                        // @odata.nextLink from the last response; null or empty means no further
                        // page, so fewer than maxResults items may be returned.
                        String nextPage = queryResult.nextLink();
                        if (StringUtils.isEmpty(nextPage)) {
                            break;
                        }

                        // The next link is used as the whole URL, so default parameters and
                        // filters are not added again.
                        request.setUrl(nextPage);
                        queryResult = executeRemoteQuery(request);
                        results = queryResult.results();
                    }
                    results = resultsForPage;
                } else {
                    // Below 999 the single response already holds up to firstResult+maxResults
                    // items, so slicing is local; e.g. firstResult 5, maxResults 10 and 12 results
                    // give subList(5, 12), 7 items.
                    if (results.size() < firstResult) {
                        results = Collections.emptyList();
                    } else {
                        results = results.subList(firstResult, Math.min(firstResult + maxResults, results.size()));
                    }
                }
            }

            return results;
        } else {
            // If we have multiple query paths then we need to union/intersect the results.
            // The maximum possible number of results per path is always asked for.

            int top = getComplexQueryMaxResultsLimit();
            // Subclass values of 0 or less, or above 999, fall back to 999.
            if (top <= 0 || top > MAX_RESULTS_LIMIT) {
                top = MAX_RESULTS_LIMIT;
            }
            defaultQueryParams.add(QUERY_PARAM_TOP, String.valueOf(top));

            // Keeps whole results per unfiltered path, so a path repeated in several groups is
            // requested once.
            Map<String, QueryResult<U>> resultByPath = new LinkedHashMap<>();

            // Insertion order keeps the order of the first group's results; keys come from getId
            // so the same entity from several paths collapses to one entry.
            Map<String, U> resultsById = new LinkedHashMap<>();
            long count = Long.MAX_VALUE;
            // Turns false as soon as any response lacks @odata.count, and then lastCount is left
            // unchanged.
            boolean countKnown = true;

            for (Collection<GraphQueryPath> orQueryPaths : andQueryPaths) {
                Map<String, U> orResults = new LinkedHashMap<>();
                long orCount = 0;
                for (GraphQueryPath orQueryPath : orQueryPaths) {
                    Filter additionalFilter = orQueryPath.filter();

                    QueryResult<U> queryResult;
                    if (additionalFilter == null) {
                        // If there isn't an additional filter then all values for that path can be reused
                        // within the query as the base filter is already applied.
                        QueryResult<U> cachedResult = resultByPath.get(orQueryPath.path());
                        if (cachedResult != null) {
                            queryResult = cachedResult;
                        } else {
                            queryResult = queryByPath(request, orQueryPath, graphQuery, defaultQueryParams);
                            resultByPath.put(orQueryPath.path(), queryResult);
                        }
                    } else {
                        queryResult = queryByPath(request, orQueryPath, graphQuery, defaultQueryParams);
                    }

                    for (U result : queryResult.results()) {
                        // putIfAbsent keeps the instance from the first path that returned a given
                        // id.
                        orResults.putIfAbsent(getId(result), result);
                    }
                    if (queryResult.count() < 0) {
                        countKnown = false;
                    }
                    orCount += queryResult.count();
                }

                count = Math.min(count, orCount);

                // An empty OR group empties the whole AND result, so the result is cleared and
                // later groups are skipped.
                if (orResults.isEmpty()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Query list found no results for OR paths {}", orQueryPaths);
                    }
                    // If or results returns no entities then nothing will be found in an AND query
                    resultsById.clear();
                    break;
                }

                // The first non-empty group seeds the result; later groups intersect by id, e.g.
                // {a,b,c} then {b,c,d} leaves {b,c} in the first group's order.
                if (resultsById.isEmpty()) {
                    resultsById.putAll(orResults);
                } else {
                    resultsById.keySet().retainAll(orResults.keySet());
                    if (resultsById.isEmpty()) {
                        break;
                    }
                }
            }

            if (countKnown) {
                lastCount = count;
            }
            return new ArrayList<>(resultsById.values());
        }
    }

    /**
     * Builds baseUrl plus path, default parameters and the combined filter and search, stores the
     * URL on the shared request and executes it.
     */
    protected QueryResult<U> queryByPath(
            HttpRequest request,
            GraphQueryPath queryPath,
            GraphQuery graphQuery,
            MultiValueMap<String, String> defaultQueryParams
    ) {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(baseUrl);
        String path = queryPath.path();
        uriBuilder.path(path)
                .queryParams(defaultQueryParams);

        addToUriBuilder(graphQuery, uriBuilder, queryPath.filter());
        String url = uriBuilder.toUriString();

        request.setUrl(url);

        return executeRemoteQuery(request);
    }

    /**
     * Shared by the first request of each path and by nextLink pages; the result holds mapped
     * values, the count (-1 when absent) and the next link (null when absent).
     */
    protected QueryResult<U> executeRemoteQuery(HttpRequest request) {
        FlowableHttpClient httpClient = getFlowableHttpClient();

        logger.debug("Executing query list for URL {}", request.getUrl());
        HttpResponse response = httpClient.prepareRequest(request).call();

        // When the status handler returns null, the error is treated as an empty result with count
        // 0 and no next link.
        if (response.getStatusCode() != 200) {
            FlowableException flowableException = handleInvalidStatusException("list on " + request.getUrl(), response);
            if (flowableException != null) {
                throw flowableException;
            }
            return new QueryResult<>(Collections.emptyList(), 0, null);
        }

        HttpHeaders responseHeaders = response.getHttpHeaders();
        String contentType = GraphUtils.getContentType(responseHeaders);
        // startsWith lets content types with parameters, such as a charset suffix, pass.
        if (contentType != null && contentType.startsWith("application/json")) {
            JsonNode responseBody = readResponseBodyAsJson(response);
            // asLong(-1) yields -1 when @odata.count is missing, which callers read as an unknown
            // total.
            long count = responseBody.path("@odata.count").asLong(-1);
            JsonNode valuesNode = responseBody.path("value");
            Function<JsonNode, U> valueMapper = getValueMapper();
            List<U> results = new ArrayList<>(valuesNode.size());
            for (JsonNode valueNode : valuesNode) {
                results.add(valueMapper.apply(valueNode));
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Query list found {} results, total count {} for URL {}", results.size(), count, request.getUrl());
            }
            return new QueryResult<>(results, count, responseBody.path("@odata.nextLink").asText(null));
        } else {
            throw new FlowableIllegalStateException("Unable to parse response body to a long value. Received Content-Type " + contentType);
        }
    }

    /**
     * Sends baseUrl/path/$count with the filter and search but no default parameters, and expects
     * a plain-text number as the body.
     */
    protected long countByPath(HttpRequest request, GraphQueryPath queryPath, GraphQuery graphQuery) {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(baseUrl);
        String path = queryPath.path();
        uriBuilder
                .path(path)
                .pathSegment(QUERY_PARAM_COUNT);

        addToUriBuilder(graphQuery, uriBuilder, queryPath.filter());
        String url = uriBuilder.toUriString();

        request.setUrl(url);

        HttpResponse response = getFlowableHttpClient().prepareRequest(request).call();

        if (response.getStatusCode() != 200) {
            FlowableException flowableException = handleInvalidStatusException("count on " + request.getUrl(), response);
            if (flowableException != null) {
                throw flowableException;
            }
            // Same as in executeRemoteQuery: a null exception from the handler turns the error
            // into a count of 0.
            return 0;
        }

        HttpHeaders responseHeaders = response.getHttpHeaders();
        String contentType = GraphUtils.getContentType(responseHeaders);
        if (contentType != null && contentType.startsWith("text/plain")) {
            String responseBody = response.getBody();
            if (StringUtils.isNotEmpty(responseBody)) {
                // A non-numeric body makes Long.parseLong throw NumberFormatException.
                long count = Long.parseLong(responseBody);
                if (logger.isDebugEnabled()) {
                    logger.debug("Query count result: {}", count);
                }
                return count;
            } else {
                throw new FlowableIllegalStateException("Unable to parse response body to a long value. Received no response body");
            }

        } else {
            throw new FlowableIllegalStateException("Unable to parse response body to a long value. Received Content-Type " + contentType);
        }
    }

    /**
     * Returning null lets a subclass make a status non-fatal; callers then use an empty result.
     */
    protected FlowableException handleInvalidStatusException(String action, HttpResponse response) {
        return GraphUtils.createFlowableExceptionForInvalidStatus(action, response, objectMapper);
    }

    protected JsonNode readResponseBodyAsJson(HttpResponse response) {
        try {
            return objectMapper.readTree(response.getBodyBytes());
        } catch (IOException e) {
            // Parse failures become a FlowableException with the IOException as cause.
            throw new FlowableException("Failed to read response body as json", e);
        }
    }

    /**
     * ANDs the query's base filter with the path's extra filter, so each path sees both; an
     * encoded empty filter adds no $filter parameter.
     */
    protected void addToUriBuilder(GraphQuery graphQuery, UriComponentsBuilder uriBuilder, Filter additionalFilter) {
        AndFilter andFilter = new AndFilter();

        Filter filter = graphQuery.filter();
        if (filter != null) {
            andFilter.and(filter);
        }

        if (additionalFilter != null) {
            andFilter.and(additionalFilter);
        }

        String filterValue = andFilter.encode();
        if (StringUtils.isNotEmpty(filterValue)) {
            uriBuilder.queryParam(QUERY_PARAM_FILTER, filterValue);
        }

        Search search = graphQuery.search();
        // The search is the same for every path; an empty encoding adds no $search parameter.
        if (search != null) {
            String searchValue = search.encode();
            if (StringUtils.isNotEmpty(searchValue)) {
                uriBuilder.queryParam(QUERY_PARAM_SEARCH, searchValue);
            }
        }
    }

    /**
     * Clearing lastCount keeps a total from earlier criteria from being returned by executeCount.
     */
    protected T withSearch(String searchKey, Search search) {
        this.lastCount = null;
        this.searchMap.put(searchKey, search);
        return getThis();
    }

    protected T withFilter(String filterKey, Filter filter) {
        this.lastCount = null;
        this.filtersMap.put(filterKey, filter);
        return getThis();
    }

    /**
     * Builds one filter per attribute and ORs them; e.g. attributes [a, b] give creator(a, value)
     * OR creator(b, value). An empty collection throws.
     */
    protected <V> OrFilter createFilter(
            Collection<String> attributeNames, V value,
            BiFunction<String, V, Filter> filterCreator
    ) {
        if (attributeNames.isEmpty()) {
            throw new FlowableIllegalArgumentException("Attribute names have to be provided to be able to query");
        }

        OrFilter orFilter = new OrFilter();
        for (String attributeName : attributeNames) {
            orFilter.or(filterCreator.apply(attributeName, value));
        }

        return orFilter;
    }

    /**
     * Same pattern as createFilter, producing an OR of one search term per attribute.
     */
    protected OrSearch createSearch(
            Collection<String> attributeNames, String value,
            BiFunction<String, String, Search> searchCreator
    ) {
        if (attributeNames.isEmpty()) {
            throw new FlowableIllegalArgumentException("Attribute names have to be provided to be able to query");
        }

        OrSearch orSearch = new OrSearch();
        for (String attributeName : attributeNames) {
            orSearch.or(searchCreator.apply(attributeName, value));
        }

        return orSearch;
    }

    /**
     * Creates one GET request per execution; each path and page reuses it, so all share one access
     * token fetched here.
     */
    protected HttpRequest createHttpRequest() {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");

        HttpHeaders requestHeaders = new HttpHeaders();
        // A plain header, sent on every request built from this object.
        requestHeaders.add("ConsistencyLevel", "eventual");
        request.setHttpHeaders(requestHeaders);

        // The bearer token is set apart from the plain headers, as secure headers.
        HttpHeaders secureHeaders = new HttpHeaders();
        String accessToken = getAccessToken();
        secureHeaders.add("Authorization", "Bearer " + accessToken);
        request.setSecureHttpHeaders(secureHeaders);

        return request;
    }

    protected abstract FlowableHttpClient getFlowableHttpClient();

    protected abstract String getAccessToken();

    /**
     * Maps each order column to a sort property and then to one or more attributes; e.g. a
     * descending column mapped to [givenName, surname] gives "givenName desc" and "surname desc",
     * joined with commas in executeList.
     */
    protected List<String> createOrderByClauses() {
        Collection<ListQueryParameterObject.OrderBy> orderBy = getOrderByCollectionSafe();
        List<String> orderByClauseList = new ArrayList<>();
        if (!orderBy.isEmpty()) {
            for (ListQueryParameterObject.OrderBy order : orderBy) {
                String orderProperty = order.getColumnName();
                String sortProperty = getSortProperty(orderProperty);
                Collection<String> attributes = getSortAttributes(sortProperty);
                // An unmapped property fails before any request is sent.
                if (attributes == null || attributes.isEmpty()) {
                    throw new FlowableIllegalArgumentException("Cannot sort by " + sortProperty + " no mappings have been defined for it.");
                }

                Collection<String> supportedSortAttributes = getSupportedSortAttributes();
                for (String attribute : attributes) {
                    // Each mapped attribute must also be in the supported set, or the whole query
                    // fails.
                    if (!supportedSortAttributes.contains(attribute)) {
                        throw new FlowableIllegalArgumentException("Cannot sort by " + sortProperty + ". Unsupported attribute " + attribute + ".");
                    }

                    String orderByClause = attribute;
                    if ("desc".equals(order.getDirection())) {
                        if (ATTRIBUTE_ID.equalsIgnoreCase(attribute)) {
                            // Sorting by id is only allowed in ascending order.
                            throw new FlowableIllegalArgumentException(
                                    "Cannot sort by " + sortProperty + " in a descending order. Attribute " + attribute + " can only be sorted in an ascending order."
                            );
                        }

                        orderByClause += " desc";
                    }
                    orderByClauseList.add(orderByClause);
                }
            }
        }
        return orderByClauseList;
    }

    /**
     * Called once at the start of each count or list execution; its queryPaths must not be empty.
     */
    protected abstract GraphQuery prepareGraphQuery();

    protected abstract Function<JsonNode, U> getValueMapper();

    /**
     * Used as the key for the union and intersection in the multi-path list branch.
     */
    protected abstract String getId(U object);

    protected abstract String getSortProperty(String columnName);

    protected abstract Collection<String> getSortAttributes(String sortProperty);

    protected abstract Collection<String> getSupportedSortAttributes();

    protected abstract Collection<String> getSelectAttributes();

    protected abstract String getExpand();

    /**
     * Sets $top per path for multi-path lists; out-of-range values become 999.
     */
    protected abstract int getComplexQueryMaxResultsLimit();

    protected abstract T getThis();

    /**
     * count is -1 when the response carried none; nextLink is null when there is no further page.
     */
    protected record QueryResult<R>(List<R> results, long count, String nextLink) {}

    /**
     * queryPaths is AND of ORs; search and filter apply to every path.
     */
    public record GraphQuery(List<Collection<GraphQueryPath>> queryPaths, Search search, Filter filter) {}

    /**
     * A null filter marks the path as cacheable by path within one execution.
     */
    public record GraphQueryPath(String path, Filter filter) {

        public GraphQueryPath(String path) {
            this(path, null);
        }
    }

}
