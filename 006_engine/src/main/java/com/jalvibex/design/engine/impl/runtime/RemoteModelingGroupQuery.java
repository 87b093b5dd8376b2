/*
 * Looks up groups on the remote IDM `groups` endpoint, by key or by a case-insensitive name
 * fragment. Both filters are stored on the query and turned into URL parameters only when
 * `listPage` or `singleResult` runs the inherited `executeQuery`. Each result item is mapped to a
 * small immutable group object holding its key and display name.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.Page;
import com.jalvibex.design.engine.api.runtime.ModelingGroup;
import com.jalvibex.design.engine.api.runtime.ModelingGroupQuery;

import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.client.FlowableHttpClient;

public class RemoteModelingGroupQuery extends RemoteFlowableModelingIdentityQuery<ModelingGroup> implements ModelingGroupQuery {

    protected String id;
    protected String searchText;

    public RemoteModelingGroupQuery(FlowableHttpClient httpClient, ObjectMapper objectMapper, String remoteIdmUrl) {
        // No separator is inserted, so the path is formed correctly only if `remoteIdmUrl` ends
        // with "/", e.g. ".../idm-api/" gives ".../idm-api/groups".
        super(httpClient, objectMapper, remoteIdmUrl + "groups");
    }

    @Override
    public ModelingGroupQuery id(String id) {
        this.id = id;
        return this;
    }

    @Override
    public ModelingGroupQuery searchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    @Override
    public ModelingGroup singleResult() {
        // Two rows are requested so that an ambiguous match can be detected without fetching the
        // full list.
        Page<ModelingGroup> page = listPage(0, 2);
        List<ModelingGroup> data = page.getData();
        if (data.isEmpty()) {
            return null;
        }

        if (data.size() == 1) {
            return data.get(0);
        }

        // When a key filter is set, a second row does not cause an error; the first row returned
        // is used.
        if (StringUtils.isNotEmpty(id)) {
            return data.get(0);
        }

        // Reached only for two rows from a search-text or unfiltered query.
        throw new FlowableException("Query return " + data.size() + " results instead of max 1");
    }

    @Override
    public Page<ModelingGroup> listPage(int start, int pageSize) {
        return executeQuery(start, pageSize);
    }

    @Override
    protected void addAdditionalQueryParameters(StringJoiner queryParameters) {
        if (StringUtils.isNotEmpty(searchText)) {
            // The text is wrapped in % wildcards and then encoded, e.g. "adm" becomes
            // "nameLikeIgnoreCase=%25adm%25".
            queryParameters.add("nameLikeIgnoreCase=" + encode("%" + searchText + "%"));
        }

        if (StringUtils.isNotEmpty(id)) {
            // The query's `id` is sent as the group's `key` parameter.
            queryParameters.add("key=" + encode(id));
        }
    }

    @Override
    protected ModelingGroup parseDataItemNode(JsonNode node) {
        // The identifier falls back from `key` to `id` when `key` is absent or empty, and the
        // display name falls back to that identifier when `name` is absent.
        String key = node.path("key").asText(null);
        if (StringUtils.isEmpty(key)) {
            key = node.path("id").asText(null);
        }

        String displayName = node.path("name").asText(key);
        return new RemoteModelingGroup(key, displayName);
    }

    protected static class RemoteModelingGroup implements ModelingGroup {

        protected final String id;
        protected final String displayName;

        public RemoteModelingGroup(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }
    }
}
