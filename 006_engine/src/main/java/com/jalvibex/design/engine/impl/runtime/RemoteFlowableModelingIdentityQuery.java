/*
 * Base class for paged GET queries against a remote identity REST endpoint. `executeQuery` builds
 * the URL from `start`, `size` and whatever filters the subclass adds through
 * `addAdditionalQueryParameters`, sends it with the shared HTTP client, and on success parses the
 * JSON body. `parseResponse` fills a page from the envelope fields and converts each element of
 * `data` through the subclass's `parseDataItemNode`. Filters are taken from the subclass's fields
 * when the query runs, so they must be set before `listPage` or `singleResult` is called.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.Page;
import com.jalvibex.design.engine.impl.util.PageImpl;

import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.HttpRequest;
import org.flowable.http.common.api.HttpResponse;
import org.flowable.http.common.api.client.ExecutableHttpRequest;
import org.flowable.http.common.api.client.FlowableHttpClient;

public abstract class RemoteFlowableModelingIdentityQuery<T> {

    protected final FlowableHttpClient httpClient;
    protected final ObjectMapper objectMapper;
    protected final String baseUrl;

    public RemoteFlowableModelingIdentityQuery(FlowableHttpClient httpClient, ObjectMapper objectMapper, String baseUrl) {
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
        this.baseUrl = baseUrl;
    }

    protected Page<T> executeQuery(int start, int pageSize) {
        HttpRequest request = new HttpRequest();
        request.setMethod("GET");
        StringJoiner queryParameters = new StringJoiner("&", "?", "");
        queryParameters.setEmptyValue("");
        queryParameters.add("start=" + start);
        queryParameters.add("size=" + pageSize);
        addAdditionalQueryParameters(queryParameters);
        // Example: `start` 0, `size` 2 and a subclass filter `key=admins` give baseUrl +
        // "?start=0&size=2&key=admins".
        request.setUrl(baseUrl + queryParameters);

        ExecutableHttpRequest httpRequest = httpClient.prepareRequest(request);
        HttpResponse response = httpRequest.call();

        // Only status 200 is parsed; any other code, including other 2xx codes, throws with the
        // status and the raw body.
        if (response.getStatusCode() == 200) {
            String body = response.getBody();
            JsonNode dataResponse = readResponse(body);
            return parseResponse(dataResponse);
        }

        throw new FlowableException("Query failed with HTTP Response status: " + response.getStatusCode() + " and body: " + response.getBody());
    }

    protected abstract void addAdditionalQueryParameters(StringJoiner queryParameters);

    protected Page<T> parseResponse(JsonNode dataResponse) {
        PageImpl<T> page = new PageImpl<>();
        // Missing envelope fields fall back to total 0, start 0, and null sort and order.
        page.setTotal(dataResponse.path("total").asLong(0));
        page.setStart(dataResponse.path("start").asInt(0));
        page.setSort(dataResponse.path("sort").asText(null));
        page.setOrder(dataResponse.path("order").asText(null));

        // `path` returns a missing node when `data` is absent, which has size 0 and yields no
        // elements, so the page then holds an empty list.
        JsonNode dataArray = dataResponse.path("data");
        List<T> data = new ArrayList<>(dataArray.size());
        page.setData(data);
        for (JsonNode node : dataArray) {
            data.add(parseDataItemNode(node));
        }
        return page;
    }

    protected abstract T parseDataItemNode(JsonNode node);

    protected JsonNode readResponse(String body) {
        try {
            return objectMapper.readTree(body);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException("Failed to read response body", e);
        }
    }

    /**
     * Null becomes an empty string. Otherwise UTF-8 encoding with spaces as %20 (the HTTP client
     * sends a "+" as a literal plus), e.g. "%john doe%" becomes "%25john%20doe%25".
     */
    protected String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return null;
        }

    }

}
