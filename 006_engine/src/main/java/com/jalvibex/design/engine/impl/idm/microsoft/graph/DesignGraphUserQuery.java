/*
 * Builds a Microsoft Graph user query: the setter methods record filters, searches and membership
 * criteria in fields, and prepareGraphQuery turns them into a GraphQuery made of request paths,
 * one combined search and one AND-ed filter. All configuration is read from
 * DesignGraphConfiguration at the moment of use: user properties, mappings, HTTP client, access
 * token, group id provider and tenant provider. Result JSON nodes are turned back into DesignUser
 * objects through the configured user value mapper. When a group key resolves to no group ids,
 * prepareGraphQuery returns null instead of a query, which means no result would be returned.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphUserProperties;
import com.jalvibex.design.engine.impl.idm.DesignUserQueryProperty;
import com.jalvibex.microsoft.graph.api.GraphGroupIdsProvider;
import com.jalvibex.microsoft.graph.api.GraphUserTenantIdProvider;
import com.jalvibex.microsoft.graph.api.filter.Filter;
import com.jalvibex.microsoft.graph.impl.AbstractGraphQuery;
import com.jalvibex.microsoft.graph.impl.GraphUtils;
import com.jalvibex.microsoft.graph.impl.filter.AndFilter;
import com.jalvibex.microsoft.graph.impl.filter.EqualsFilter;
import com.jalvibex.microsoft.graph.impl.filter.HardcodedFilter;
import com.jalvibex.microsoft.graph.impl.filter.InFilter;
import com.jalvibex.microsoft.graph.impl.filter.OrFilter;
import com.jalvibex.microsoft.graph.impl.filter.StartsWithFilter;
import com.jalvibex.microsoft.graph.impl.search.AndSearch;
import com.jalvibex.microsoft.graph.impl.search.Search;
import com.jalvibex.microsoft.graph.impl.search.SearchTerm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.http.common.api.client.FlowableHttpClient;

public class DesignGraphUserQuery extends AbstractGraphQuery<DesignUserQuery, DesignUser> implements DesignUserQuery {

    /**
     * Maps query property names to the sort property names that getSortAttributes switches on.
     * Names not listed pass through getSortProperty unchanged.
     */
    protected static final Map<String, String> COLUMN_TO_PROPERTY_MAPPING = Map.of(
            DesignUserQueryProperty.ID.getName(), "id",
            DesignUserQueryProperty.FIRST_NAME.getName(), "firstName",
            DesignUserQueryProperty.LAST_NAME.getName(), "lastName",
            DesignUserQueryProperty.EMAIL.getName(), "email",
            DesignUserQueryProperty.DISPLAY_NAME.getName(), "displayName"
    );

    /**
     * Fixed set of sort property names returned by getSupportedSortAttributes.
     */
    protected static final Collection<String> SUPPORTED_SORT_PROPERTIES = Set.of("createdDateTime", "deletedDateTime", "displayName", "userPrincipalName", "id");

    /**
     * Membership criteria. The single and plural forms each add their own path group in
     * prepareGraphQuery, and keys are resolved to group ids only when the query is prepared.
     */
    protected String memberOfGroup;
    protected Collection<String> memberOfGroups;
    protected String memberOfGroupKey;
    protected Collection<String> memberOfGroupKeys;
    /**
     * Together with memberOfGroupKeysForOr, forms one path group of alternatives: members of the
     * keyed groups, or users whose mapped id is in this collection.
     */
    protected Collection<String> userIdsForOr;
    protected Collection<String> memberOfGroupKeysForOr;

    protected String tenantId;

    protected DesignGraphConfiguration graphConfigurationApi;

    public DesignGraphUserQuery(DesignGraphConfiguration graphConfiguration, ObjectMapper objectMapper, String baseUrl) {
        super(objectMapper, baseUrl);
        // Sets no default ordering for user queries.
        this.defaultOrderBy = null;
        this.graphConfigurationApi = graphConfiguration;
    }

    protected DesignUser mapGraphUser(JsonNode valueNode) {
        return getUserValueMapper().apply(valueNode);
    }

    protected FlowableHttpClient getFlowableHttpClient() {
        return graphConfigurationApi.getFlowableHttpClient();
    }

    protected String getAccessToken() {
        return graphConfigurationApi.getGraphAccessTokenProvider().getAccessToken();
    }

    /**
     * Each entry in paths is a collection of alternative paths, and each criterion adds its own
     * entry. Filters from the configuration, from the filter setters and from the tenant provider
     * are AND-ed into one filter.
     */
    protected GraphQuery prepareGraphQuery() {
        List<Collection<GraphQueryPath>> paths = new ArrayList<>();
        List<Filter> filters = new ArrayList<>();
        AndSearch search = new AndSearch();
        
        // The configured default filter is added first, so it applies to every query before any
        // caller filter.
        String defaultFilter = getUserProperties().getQuery().getDefaultFilter();
        if (StringUtils.isNotBlank(defaultFilter)) {
            filters.add(new HardcodedFilter(defaultFilter));
        }
        
        filters.addAll(filtersMap.values());
        for (Search valueSearch : searchMap.values()) {
            search.and(valueSearch);
        }

        // The tenant restriction depends entirely on the provider. If it yields no filter, the
        // query runs without any tenant restriction and only a debug line is logged.
        if (tenantId != null) {
            GraphUserTenantIdProvider userTenantIdProvider = graphConfigurationApi.getUserTenantIdProvider();
            Optional<? extends Filter> tenantIdFilter = userTenantIdProvider.createTenantIdFilter(tenantId);
            if (tenantIdFilter.isPresent()) {
                filters.add(tenantIdFilter.get());
            } else if (logger.isDebugEnabled()) {
                logger.debug("GraphUserTenantIdProvider: {} provided no filter. Tenant id filter will not be applied.", userTenantIdProvider);
            }
        }

        if (memberOfGroup != null) {
            paths.add(Set.of(membersOfGroupPath(memberOfGroup)));
        }

        if (memberOfGroups != null && !memberOfGroups.isEmpty()) {
            paths.add(membersOfGroupsPath(memberOfGroups));
        }

        // Example: key "sales" resolving to ids g1 and g2 adds one path group holding the
        // transitive member paths of both groups. An empty resolution aborts the whole query.
        if (memberOfGroupKey != null) {
            Collection<String> groupIdsFromKey = getGraphGroupIdsProvider().getGroupIdsFromKeys(List.of(memberOfGroupKey));
            if (groupIdsFromKey.isEmpty()) {
                logger.debug("There were no group ids found for memberOfGroupKey {}. This means no result would be returned.", memberOfGroupKey);
                return null;
            }

            paths.add(membersOfGroupsPath(groupIdsFromKey));
        }

        if (memberOfGroupKeys != null) {
            Collection<String> groupIdsFromKeys = getGraphGroupIdsProvider().getGroupIdsFromKeys(memberOfGroupKeys);
            if (groupIdsFromKeys.isEmpty()) {
                logger.debug("There were no group ids found for memberOfGroupKeys {}. This means no result would be returned.", memberOfGroupKeys);
                return null;
            }

            paths.add(membersOfGroupsPath(groupIdsFromKeys));
        }

        // pathsForOr is added to paths before it is filled. Because it is the same list, the
        // additions below still land in the query.
        if (memberOfGroupKeysForOr != null || userIdsForOr != null) {
            Collection<GraphQueryPath> pathsForOr = new ArrayList<>();
            paths.add(pathsForOr);

            if (memberOfGroupKeysForOr != null) {
                Collection<String> groupIdsFromKeys = getGraphGroupIdsProvider().getGroupIdsFromKeys(memberOfGroupKeysForOr);
                // An empty group resolution aborts the query only when no user ids are given.
                // Otherwise the OR group continues with the user-id path alone.
                if (groupIdsFromKeys.isEmpty() && userIdsForOr == null) {
                    logger.debug("There were no group ids found for memberOfGroupKeysForOr {}. This means no result would be returned.", memberOfGroupKeysForOr);
                    return null;
                }

                pathsForOr.addAll(membersOfGroupsPath(groupIdsFromKeys));
            }

            if (userIdsForOr != null) {
                String idMapping = getUserMappings().getId();

                // The IN filter compares against the mapped id attribute, so an empty mapping
                // cannot be searched.
                if (!StringUtils.isNotEmpty(idMapping)) {
                    throw new FlowableIllegalArgumentException("Not possible to search by userIdsOrMemberOfGroupKeys when no id mapping is provided.");
                }

                String pathForUserIdsForOr;
                String baseGroup = getUserProperties().getQuery().getBaseGroup();

                // With a base group, the user-id lookup is limited to that group's transitive
                // members instead of all users.
                if (StringUtils.isNotBlank(baseGroup)) {
                    pathForUserIdsForOr = membersOfGroupPathString(baseGroup);
                } else {
                    pathForUserIdsForOr = "/users";
                }

                pathsForOr.add(new GraphQueryPath(pathForUserIdsForOr, new InFilter(idMapping, userIdsForOr)));
            }
        }

        // The base group is added as a separate path group even when other criteria exist. /users
        // is the fallback only when no base group and no criterion is set.
        String baseGroup = getUserProperties().getQuery().getBaseGroup();
        if (StringUtils.isNotBlank(baseGroup)) {
            paths.add(Collections.singleton(membersOfGroupPath(baseGroup)));

        } else if (paths.isEmpty()) {
            paths.add(Collections.singleton(new GraphQueryPath("/users")));
        }

        // The filter stays null when nothing was collected, so the GraphQuery is built without
        // one.
        AndFilter filter;
        if (filters.isEmpty()) {
            filter = null;

        } else {
            filter = new AndFilter();
            filters.forEach(filter::and);
        }

        return new GraphQuery(paths, search, filter);
    }

    /**
     * Example: "g1" gives "/groups/g1/transitiveMembers/microsoft.graph.user". The
     * microsoft.graph.user cast keeps only user members, including members of nested groups.
     */
    protected String membersOfGroupPathString(String groupId) {
        return "/groups/" + groupId + "/transitiveMembers/microsoft.graph.user";
    }

    protected GraphQueryPath membersOfGroupPath(String groupId) {
        return new GraphQueryPath(membersOfGroupPathString(groupId));
    }

    protected Collection<GraphQueryPath> membersOfGroupsPath(Collection<String> groupIds) {
        return groupIds.stream().map(this::membersOfGroupPath).toList();
    }

    /**
     * Filters on equality of the mapped id attribute under the key "userId". Throws when no id
     * mapping is configured.
     */
    @Override
    public DesignUserQuery id(String id) {
        String idMapping = getUserMappings().getId();
        if (StringUtils.isNotEmpty(idMapping)) {
            return withFilter("userId", new EqualsFilter(idMapping, id));

        } else {
            throw new FlowableIllegalArgumentException("Not possible to search by userId when no id mapping is provided.");
        }
    }

    @Override
    public DesignUserQuery tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Searches the display name, last name and first name attributes. The HashSet merges any
     * attribute shared by these mappings. Every "%" is stripped first, so "%ann%" searches for
     * "ann".
     */
    public DesignUserQuery searchText(String searchText) {
        if (searchText == null) {
            throw new FlowableIllegalArgumentException("Provided searchText is null");
        }

        DesignGraphUserProperties.Mappings mappings = getUserMappings();
        if (searchText == null) {
            throw new FlowableIllegalArgumentException("Provided searchText is null");
        }

        Set<String> attributeNames = new HashSet<>();

        attributeNames.addAll(mappings.getDisplayName());
        attributeNames.addAll(mappings.getLastName());
        attributeNames.addAll(mappings.getFirstName());

        return withSearch("searchText", attributeNames, searchText.replaceAll("%", ""));
    }

    /**
     * With no attribute names the query is returned unchanged and only a debug line is logged.
     * Otherwise createFilter builds an OrFilter from one filter per attribute.
     */
    protected <V> DesignUserQuery with(String filterKey, Collection<String> attributeNames,
                                 V value, BiFunction<String, V, Filter> filterCreator) {

        if (attributeNames == null || attributeNames.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug("No attribute names have been configured for filtering on {}, filtering would be ignored.", filterKey);
            }
            return this;

        } else {
            OrFilter orFilter = createFilter(attributeNames, value, filterCreator);
            return withFilter(filterKey, orFilter);
        }
    }

    protected DesignGraphUserProperties.Mappings getUserMappings() {
        return getUserProperties().getMappings();
    }

    protected DesignGraphUserProperties getUserProperties() {
        return graphConfigurationApi.getUserProperties();
    }

    protected Function<JsonNode, DesignUser> getUserValueMapper() {
        return graphConfigurationApi.getUserValueMapper();
    }

    protected GraphGroupIdsProvider getGraphGroupIdsProvider() {
        return graphConfigurationApi.getGroupIdsProvider();
    }

    protected Function<JsonNode, DesignUser> getValueMapper() {
        return this::mapGraphUser;
    }

    @Override
    protected String getId(DesignUser entity) {
        return entity.getId();
    }

    /**
     * Example: the ID property name maps to "id". Any name not in the mapping, such as
     * "userPrincipalName", is returned as is.
     */
    protected String getSortProperty(String columnName) {
        return COLUMN_TO_PROPERTY_MAPPING.getOrDefault(columnName, columnName);
    }

    /**
     * Translates a sort property into the configured Graph attributes. "id" yields the single id
     * mapping, and any other unlisted property throws.
     */
    protected Collection<String> getSortAttributes(String sortProperty) {
        DesignGraphUserProperties.Mappings mappings = getUserMappings();
        return switch (sortProperty) {
            case "id" -> Collections.singleton(mappings.getId());
            case "firstName" -> mappings.getFirstName();
            case "lastName" -> mappings.getLastName();
            case "displayName" -> mappings.getDisplayName();
            case "email" -> mappings.getEmail();
            default -> throw new FlowableIllegalArgumentException("Unsupported query property" + sortProperty);
        };
    }

    protected Collection<String> getSupportedSortAttributes() {
        return SUPPORTED_SORT_PROPERTIES;
    }

    /**
     * The LinkedHashSet keeps insertion order and drops duplicates, so the id comes first and an
     * attribute used by several mappings is selected once. Tenant id mappings and extra configured
     * selects are included too.
     */
    protected Collection<String> getSelectAttributes() {
        Collection<String> selectAttributes = new LinkedHashSet<>();
        DesignGraphUserProperties properties = getUserProperties();
        DesignGraphUserProperties.Mappings mappings = properties.getMappings();

        String id = mappings.getId();
        if (StringUtils.isNotEmpty(id)) {
            selectAttributes.add(id);
        }

        GraphUtils.addMappings(selectAttributes, mappings.getFirstName());
        GraphUtils.addMappings(selectAttributes, mappings.getLastName());
        GraphUtils.addMappings(selectAttributes, mappings.getDisplayName());
        GraphUtils.addMappings(selectAttributes, mappings.getEmail());
        GraphUtils.addMappings(selectAttributes, mappings.getTenantId());
        GraphUtils.addMappings(selectAttributes, properties.getQuery().getSelects());

        return selectAttributes;
    }

    protected String getExpand() {
        // No expansion is requested for user queries
        return null;
    }

    /**
     * Read from the user query properties on each call.
     */
    protected int getComplexQueryMaxResultsLimit() {
        return getUserProperties().getQuery().getComplexMaxResultsLimit();
    }

    @Override
    protected DesignUserQuery getThis() {
        return this;
    }

    /**
     * The isUseSearch setting chooses the mode. With search on, one SearchTerm per attribute is
     * used. With search off, one StartsWithFilter per attribute is combined by createFilter and
     * stored as a filter under the same key.
     */
    protected DesignUserQuery withSearch(String searchKey, Collection<String> attributeNames, String value) {
        if (getUserProperties().getQuery().isUseSearch()) {
            Search orSearch = createSearch(attributeNames, value, SearchTerm::new);
            return withSearch(searchKey, orSearch);

        } else {
            Filter orFilter = createFilter(attributeNames, value, StartsWithFilter::new);
            return withFilter(searchKey, orFilter);
        }
    }

}
