/*
 * Builds Microsoft Graph queries for groups. Fluent setters record filters and searches, plus a
 * group key, a tenant id and a member id. prepareGraphQuery then combines them into one GraphQuery
 * made of request paths, an AND search and an AND filter. The group key and tenant id become
 * filters through providers taken from the shared configuration, and a member id replaces the
 * /groups path with that user's transitive group memberships. Configured attribute mappings for
 * name, key, type and tenant drive filtering, searching, sorting and the select list, and the
 * configured value mapper turns each JSON node into a DesignGroup.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignGroupQuery;
import com.jalvibex.design.engine.api.idm.microsoft.graph.DesignGraphGroupProperties;
import com.jalvibex.design.engine.impl.idm.DesignGroupQueryProperty;
import com.jalvibex.microsoft.graph.api.GraphGroupIdsProvider;
import com.jalvibex.microsoft.graph.api.GraphGroupTenantIdProvider;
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

import java.io.Serializable;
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
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.http.common.api.client.FlowableHttpClient;

/**
 * Query implementation for {@link DesignGroup} backed by the Microsoft Graph API.
 * <p>
 * A group key is resolved to group ids through the configured group ids provider,
 * a tenant id through the configured group tenant id provider.
 *
 * @see DesignGraphGroupProperties
 */
public class DesignGraphGroupQuery extends AbstractGraphQuery<DesignGroupQuery, DesignGroup> implements DesignGroupQuery
{
    /**
     * Each lambda is cast to the intersection type so the property object is both Serializable and
     * a QueryProperty. Its string ("id", "name" or "key") is one of the cases handled by
     * getSortAttributes.
     */
    protected static final QueryProperty GROUP_ID = (Serializable & QueryProperty) () -> "id";
    protected static final QueryProperty GROUP_NAME = (Serializable & QueryProperty) () -> "name";
    protected static final QueryProperty GROUP_KEY = (Serializable & QueryProperty) () -> "key";

    /**
     * Translates DesignGroupQueryProperty names into the aliases that getSortAttributes switches
     * on. Names missing from this map pass through getSortProperty unchanged.
     */
    protected static final Map<String, String> COLUMN_TO_PROPERTY_MAPPING = Map.of(
            DesignGroupQueryProperty.ID.getName(), "id",
            DesignGroupQueryProperty.NAME.getName(), "name",
            DesignGroupQueryProperty.TYPE.getName(), "type",
            DesignGroupQueryProperty.KEY.getName(), "key"
    );

    /**
     * Reported by getSupportedSortAttributes. Mapped attributes other than these two, such as a
     * configured key attribute, are not in the set.
     */
    protected static final Collection<String> SUPPORTED_SORT_PROPERTIES = Set.of(
            "displayName",
            "id"
    );

    /**
     * These are kept apart from filtersMap because each needs a provider lookup or a path change
     * in prepareGraphQuery. Null means the criterion was not set.
     */
    protected String groupKey;
    protected String groupMember;
    protected String tenantId;
    
    /**
     * Supplies the HTTP client, token provider, id and tenant providers, group properties and
     * value mapper. It is read on every call rather than cached here.
     */
    protected DesignGraphConfiguration graphConfigurationApi;

    protected DesignGraphGroupQuery(DesignGraphConfiguration graphConfigurationApi, ObjectMapper objectMapper, String restApiUrl)
    {
        super(objectMapper, restApiUrl);
        // Clears the inherited default ordering, so only an explicit orderBy call sets one.
        this.defaultOrderBy = null;
        this.graphConfigurationApi = graphConfigurationApi;
    }
    
    protected FlowableHttpClient getFlowableHttpClient()
    {
        return graphConfigurationApi.getFlowableHttpClient();
    }
    
    protected String getAccessToken()
    {
        return graphConfigurationApi.getGraphAccessTokenProvider().getAccessToken();
    }

    @Override
    protected GraphQuery prepareGraphQuery()
    {
        List<Collection<GraphQueryPath>> paths = new ArrayList<>();

        AndFilter andFilter = new AndFilter();
        AndSearch andSearch = new AndSearch();
        
        // The configured raw filter text is ANDed first, as is, and only when it is not blank.
        String defaultFilter = getGroupProperties().getQuery().getDefaultFilter();
        if (StringUtils.isNotBlank(defaultFilter))
        {
            andFilter.and(new HardcodedFilter(defaultFilter));
        }

        for (Filter f : filtersMap.values())
        {
            andFilter.and(f);
        }
        
        for (Search s : searchMap.values())
        {
            andSearch.and(s);
        }

        // Check groupKey and add filter
        GraphGroupIdsProvider groupIdsProvider = graphConfigurationApi.getGroupIdsProvider();
        // The key lookup runs each time the query is prepared. If no ids come back, the method
        // returns null instead of building an id filter over an empty list; the log message states
        // that no result would be returned.
        if (groupKey != null)
        {
            Collection<String> groupIdsFromKey = groupIdsProvider.getGroupIdsFromKeys(Collections.singleton(groupKey));
            if (groupIdsFromKey.isEmpty())
            {
                logger.debug("There were no group ids found for groupKey {}. This means no result would be returned.", groupKey);
                return null;
            }
            
            // For example, a key that resolves to ids g1 and g2 becomes a filter requiring id to
            // be one of g1 or g2.
            andFilter.and(new InFilter("id", groupIdsFromKey));
        }
        
        // Check tenantId and add filter
        if (tenantId != null)
        {
            GraphGroupTenantIdProvider groupTenantIdProvider = graphConfigurationApi.getGroupTenantIdProvider();
            Optional<? extends Filter> tenantIdFilter = groupTenantIdProvider.createTenantIdFilter(tenantId);
            // A provider may decline to build a tenant filter. In that case the tenant id is
            // ignored and this is logged only at debug level.
            if (tenantIdFilter.isPresent())
            {
                andFilter.and(tenantIdFilter.get());
            } else {
                if (logger.isDebugEnabled())
                {
                    logger.debug("GraphGroupTenantIdProvider: {} provided no filter. Tenant id filter will not be applied.", groupTenantIdProvider);
                }
            }
        }

        // Only one member can be set, so paths never holds more than one collection. The /groups
        // fallback is used only when no member is given.
        if (groupMember != null)
        {
            paths.add(Set.of(groupsForMemberPath(groupMember)));
        }

        if (paths.isEmpty())
        {
            paths.add(Collections.singleton(new GraphQueryPath("/groups")));
        }

        return new GraphQuery(paths, andSearch, andFilter);
    }
    
    /**
     * For user u1 this builds /users/u1/transitiveMemberOf/microsoft.graph.group, which covers
     * nested memberships and keeps only group objects.
     */
    protected GraphQueryPath groupsForMemberPath(String userId)
    {
        return new GraphQueryPath("/users/" + userId + "/transitiveMemberOf/microsoft.graph.group");
    }

    @Override
    public DesignGroupQuery id(String groupId)
    {
        // id and ids use different filter keys ("groupID" and "groupIds"), so setting both ANDs
        // the two conditions.
        return withFilter("groupID", new EqualsFilter("id", groupId));
    }

    @Override
    public DesignGroupQuery ids(List<String> groupIds)
    {
        return withFilter("groupIds", new InFilter("id", groupIds));
    }

    @Override
    public DesignGroupQuery name(String name)
    {
        // Builds an OR of equality filters with one entry per mapped name attribute. A group
        // matches if any of those attributes equals the value.
        Collection<String> mappings = getGroupMappings().getName();
        if (mappings == null || mappings.isEmpty())
        {
            throw new FlowableIllegalArgumentException("Not possible to search by name when no name mappings are provided.");
        }
        return with("groupName", mappings, name, EqualsFilter::new);
    }
    
    @Override
    public DesignGroupQuery key(String key)
    {
        // Only stored here; it is resolved to ids in prepareGraphQuery.
        this.groupKey = key;
        return this;
    }

    @Override
    public DesignGroupQuery tenatId(String tenantId)
    {
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public DesignGroupQuery member(String userId)
    {
        this.groupMember = userId;
        return this;
    }

    @Override
    public DesignGroupQuery searchText(String searchText)
    {
        // Null is rejected, and "%" characters are removed, so "%sales%" becomes "sales". The
        // HashSet drops an attribute that is mapped as both name and key, so it is not matched
        // twice.
        if (searchText == null)
        {
            throw new FlowableIllegalArgumentException("Provided searchText is null");
        }
        // name and key are the only search targets that should be matched
        Set<String> attributeNames = new HashSet<>();
        attributeNames.addAll(getGroupMappings().getName());
        attributeNames.addAll(getGroupMappings().getKey());

        return withSearch("searchText", attributeNames, searchText.replaceAll("%", ""));
    }

    @Override
    public DesignGroupQuery orderById()
    {
        return orderBy(GROUP_ID);
    }

    @Override
    public DesignGroupQuery orderByName()
    {
        return orderBy(GROUP_NAME);
    }

    @Override
    public DesignGroupQuery orderByKey()
    {
        return orderBy(GROUP_KEY);
    }

    protected DesignGroupQuery with(String filterKey, Collection<String> attributeNames, String value, BiFunction<String, String, Filter> filterCreator)
    {
        // Turns each attribute name and the value into a filter through filterCreator, joins them
        // with OR, and stores the result under filterKey.
        OrFilter orFilter = createFilter(attributeNames, value, filterCreator);
        return withFilter(filterKey, orFilter);
    }

    protected DesignGraphGroupProperties.Mappings getGroupMappings()
    {
        return getGroupProperties().getMappings();
    }

    protected DesignGraphGroupProperties getGroupProperties()
    {
        return graphConfigurationApi.getGroupProperties();
    }

    @Override
    protected Function<JsonNode, DesignGroup> getValueMapper()
    {
        return graphConfigurationApi.getGroupValueMapper();
    }

    @Override
    protected String getId(DesignGroup entity)
    {
        return entity.getId();
    }

    @Override
    protected String getSortProperty(String alias)
    {
        // An unknown alias is returned unchanged, and getSortAttributes then rejects it unless it
        // is id, name, key or type.
        return COLUMN_TO_PROPERTY_MAPPING.getOrDefault(alias, alias);
    }
    
    @Override
    protected Collection<String> getSortAttributes(String sortProperty)
    {
        DesignGraphGroupProperties.Mappings mappings = getGroupMappings();
        return switch (sortProperty) {
            // Only id has a fixed attribute. Name, key and type sort on whatever attributes are
            // configured in the mappings.
            case "id" -> Collections.singleton("id");
            case "name" -> mappings.getName();
            case "key" -> mappings.getKey();
            case "type" -> mappings.getType();
            default -> throw new FlowableIllegalArgumentException("Unsupported query property" + sortProperty);
        };
    }

    @Override
    protected Collection<String> getSupportedSortAttributes()
    {
        return SUPPORTED_SORT_PROPERTIES;
    }

    @Override
    protected Collection<String> getSelectAttributes()
    {
        // The LinkedHashSet keeps id first, keeps insertion order, and drops attributes shared
        // between mappings or the extra selects.
        Set<String> selectAttributes = new LinkedHashSet<>();
        selectAttributes.add("id");
        DesignGraphGroupProperties properties = getGroupProperties();
        DesignGraphGroupProperties.Mappings mappings = properties.getMappings();
        GraphUtils.addMappings(selectAttributes, mappings.getKey());
        GraphUtils.addMappings(selectAttributes, mappings.getName());
        GraphUtils.addMappings(selectAttributes, mappings.getType());
        GraphUtils.addMappings(selectAttributes, mappings.getTenantId());
        GraphUtils.addMappings(selectAttributes, properties.getQuery().getSelects());
        return selectAttributes;
    }
    
    @Override
    protected String getExpand()
    {
        // No related entities are expanded for groups.
        return null;
    }

    @Override
    protected int getComplexQueryMaxResultsLimit()
    {
        return getGroupProperties().getQuery().getComplexMaxResultsLimit();
    }

    @Override
    protected DesignGroupQuery getThis()
    {
        return this;
    }
    
    protected DesignGroupQuery withSearch(String searchKey, Collection<String> attributeNames, String value)
    {
        // The configuration switch chooses between search terms and starts-with filters. Both are
        // ORed over the attributes and stored under the same key, but in the search map or the
        // filter map respectively.
        if (getGroupProperties().getQuery().isUseSearch())
        {
            Search orSearch = createSearch(attributeNames, value, SearchTerm::new);
            return withSearch(searchKey, orSearch);
        } else {
            Filter orFilter = createFilter(attributeNames, value, StartsWithFilter::new);
            return withFilter(searchKey, orFilter);
        }
    }

}
