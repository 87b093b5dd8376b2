/*
 * Looks up users on the remote IDM `users` endpoint, by id or by a case-insensitive fragment of
 * the display name. Filters are kept on the query and added as URL parameters when the inherited
 * `executeQuery` runs. Each result item becomes an immutable user with an id and a display name,
 * derived when the service sends none.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.Page;
import com.jalvibex.design.engine.api.runtime.ModelingUser;
import com.jalvibex.design.engine.api.runtime.ModelingUserQuery;

import java.util.List;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.http.common.api.client.FlowableHttpClient;

public class RemoteModelingUserQuery extends RemoteFlowableModelingIdentityQuery<ModelingUser> implements ModelingUserQuery {

    protected String id;
    protected String searchText;

    public RemoteModelingUserQuery(FlowableHttpClient httpClient, ObjectMapper objectMapper, String remoteIdmUrl) {
        // As with groups, the base URL must end with "/" because "users" is appended directly.
        super(httpClient, objectMapper, remoteIdmUrl + "users");
    }

    @Override
    public ModelingUserQuery id(String id) {
        this.id = id;
        return this;
    }

    @Override
    public ModelingUserQuery searchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    @Override
    public ModelingUser singleResult() {
        // Fetches at most two rows; two rows always mean more than one match.
        Page<ModelingUser> page = listPage(0, 2);
        List<ModelingUser> data = page.getData();
        if (data.isEmpty()) {
            return null;
        }

        if (data.size() == 1) {
            return data.get(0);
        }

        // Unlike the group query, two results throw even when an id filter is set.
        throw new FlowableException("Query return " + data.size() + " results instead of max 1");
    }

    @Override
    public Page<ModelingUser> listPage(int start, int pageSize) {
        return executeQuery(start, pageSize);
    }

    @Override
    protected void addAdditionalQueryParameters(StringJoiner queryParameters) {
        if (StringUtils.isNotEmpty(searchText)) {
            // The search text is wrapped in % wildcards before encoding, e.g. "ann" gives
            // "displayNameLikeIgnoreCase=%25ann%25".
            queryParameters.add("displayNameLikeIgnoreCase=" + encode("%" + searchText + "%"));
        }

        if (StringUtils.isNotEmpty(id)) {
            queryParameters.add("id=" + encode(id));
        }
    }

    @Override
    protected ModelingUser parseDataItemNode(JsonNode node) {
        String id = node.path("id").asText(null);
        String displayName = node.path("displayName").asText(null);
        // Without a display name, the first and last names that are present are joined with a
        // space: "Ann" and "Lee" give "Ann Lee", only "Ann" gives "Ann", and neither falls back to
        // the id through the joiner's empty value.
        if (StringUtils.isEmpty(displayName)) {
            String firstName = node.path("firstName").asText(null);
            String lastName = node.path("lastName").asText(null);

            StringJoiner joiner = new StringJoiner(" ").setEmptyValue(id);
            if (firstName != null) {
                joiner.add(firstName);
            }

            if (lastName != null) {
                joiner.add(lastName);
            }

            displayName = joiner.toString();
        }


        return new RemoteModelingUser(id, displayName);
    }

    protected static class RemoteModelingUser implements ModelingUser {

        protected final String id;
        protected final String displayName;

        public RemoteModelingUser(String id, String displayName) {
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
