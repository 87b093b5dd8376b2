/*
 * Builds and runs LDAP directory searches for users from criteria collected on this query object.
 * The id, tenantId and searchText setters only record state: a keyed map of filters, a tenant id
 * and a search text. Both executeCount and executeList rebuild one AND filter from that state
 * through prepareQueryFilter and search below the configured base through LdapOperations.
 * executeList also maps each entry with the configured AttributesMapper. When the configured sort
 * mode is not DISABLED, it attaches a server-side sort control built from at most one order-by.
 * Mappings, base, sort settings and operations are read from the configuration on every call.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapConfigurationApi;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserProperties;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapUserTenantIdProvider;
import com.jalvibex.design.engine.api.idm.ldap.DesignSortMode;
import com.jalvibex.design.engine.api.idm.ldap.DesignSortProperties;
import com.jalvibex.design.engine.impl.idm.DesignUserQueryProperty;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.naming.directory.SearchControls;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.db.ListQueryParameterObject;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.query.AbstractQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.control.SortControlDirContextProcessor;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.DirContextProcessor;
import org.springframework.ldap.core.LdapOperations;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.CountNameClassPairCallbackHandler;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;

public class DesignLdapUserQuery extends AbstractQuery<DesignUserQuery, DesignUser> implements DesignUserQuery {
    
    /**
     * Translates order-by column names into the property names accepted by getSortAttributes. Any
     * column not listed passes through unchanged, so it must already be one of those property
     * names or sorting throws.
     */
    protected static final Map<String, String> COLUMN_TO_PROPERTY_MAPPING = Map.of(
        DesignUserQueryProperty.ID.getName(), "id",
        DesignUserQueryProperty.FIRST_NAME.getName(), "firstName",
        DesignUserQueryProperty.LAST_NAME.getName(), "lastName",
        DesignUserQueryProperty.DISPLAY_NAME.getName(), "displayName"
    );
    
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    protected final DesignLdapConfigurationApi ldapConfiguration;
    /**
     * Keyed by criterion name, so setting the same criterion twice replaces the earlier filter
     * instead of ANDing both. Being a HashMap, the order of the AND terms is not defined.
     */
    protected Map<String, Filter> filtersMap = new HashMap<>();
    /**
     * Null means no tenant restriction is added.
     */
    protected String tenantId;
    protected String searchText;
    
    public DesignLdapUserQuery(DesignLdapConfigurationApi ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }
    
    @Override
    public DesignUserQuery id(String id) {
        // Fails early here because with() would otherwise silently drop the criterion, and the
        // query would then match users regardless of id.
        Collection<String> mappings = getUserMappings().getId();
        if (mappings == null || mappings.isEmpty()) {
            throw new FlowableIllegalArgumentException("Not possible to search by id when no id mappings are provided.");
        }
        // For example, id mappings [uid, cn] and id "kermit" store (|(uid=kermit)(cn=kermit))
        // under the key "userId".
        return with("userId", mappings, id, EqualsFilter::new);
    }
    
    @Override
    public DesignUserQuery tenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }
    
    /**
     * Only recorded here; prepareQueryFilter turns it into LikeFilters over the first, last and
     * display name attributes.
     */
    public DesignUserQuery searchText(String searchText) {
        this.searchText = searchText;
        return this;
    }
    
    @Override
    public long executeCount(CommandContext commandContext) {
        // The filter is rebuilt on each execution, so criteria changed between calls take effect.
        Filter queryFilter = prepareQueryFilter();
        if (queryFilter != null) {
            
            if (logger.isDebugEnabled()) {
                logger.debug("Executing query count {}", queryFilter);
            }
            
            // Only the distinguished-name attribute is requested, because entries are just counted
            // and never mapped.
            LdapQuery query = LdapQueryBuilder.query()
                .base(getQueryBase())
                .attributes(getDistinguishedName())
                .filter(queryFilter);
            
            // The handler counts each entry the search returns, so the count is taken on the
            // client rather than reported by the server.
            CountNameClassPairCallbackHandler countCallbackHandler = new CountNameClassPairCallbackHandler();
            getLdapOperations().search(query, countCallbackHandler);
            int count = countCallbackHandler.getNoOfRows();
            
            if (logger.isDebugEnabled()) {
                logger.debug("There were {} results", count);
            }
            
            return count;
        } else {
            logger.debug("Preparation of query returned no filter. This means there is certain criteria that would return "
                        + "no results");
            return 0;
        }
    }
    
    @Override
    public List<DesignUser> executeList(CommandContext commandContext) {
        Filter queryFilter = prepareQueryFilter();
        if (queryFilter != null) {
            
            if (logger.isDebugEnabled()) {
                logger.debug("Executing query {}", queryFilter);
            }
            
            // maxResults comes from AbstractQuery. A value of 0 or below becomes 0, which LDAP
            // treats as no count limit.
            int countLimit = 0;
            if (maxResults > 0) {
                countLimit = maxResults;
            }
            
            LdapQuery query = LdapQueryBuilder.query()
                .base(getQueryBase())
                .countLimit(countLimit)
                .filter(queryFilter);
            
            DesignSortProperties sort = getSort();
            AttributesMapper<DesignUser> searchMapper = getUserAttributesMapper();
            
            List<DesignUser> results;
            // With no sort settings or sort mode DISABLED, the plain search is used and entries
            // come back in server order.
            if (sort != null && sort.getMode() != DesignSortMode.DISABLED) {
                // The DirContextProcessor overload takes a raw base, an encoded filter and
                // SearchControls rather than an LdapQuery, so the query is unpacked here.
                SearchControls controls = createSearchControlsForQuery(query);
                DirContextProcessor dirContextProcessor = createDirContextProcessorForSort(sort.getMode());
                results = getLdapOperations().search(query.base(), query.filter().encode(), controls, searchMapper,
                    dirContextProcessor);
            } else {
                results = getLdapOperations().search(query, searchMapper);
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug("Found {} results", results.size());
            }
            
            return results;
        } else {
            logger.debug("Preparation of query returned no filter. This means there is certain criteria that would return "
                        + "no results");
            return Collections.emptyList();
        }
    }
    
    /**
     * These accessors delegate to the configuration on every call and cache nothing.
     */
    protected DesignLdapUserProperties.Mappings getUserMappings() {
        return getUserProperties().getMappings();
    }
    
    protected DesignLdapUserProperties getUserProperties() {
        return ldapConfiguration.getUserProperties();
    }
    
    protected LdapOperations getLdapOperations() {
        return ldapConfiguration.getLdapOperations();
    }
    
    protected String getQueryBase() {
        return getUserProperties().getQuery().getBase();
    }
    
    protected DesignSortProperties getSort() {
        return getUserProperties().getSort();
    }
    
    protected String getDistinguishedName() {
        return getUserMappings().getDistinguishedName();
    }
    
    /**
     * When no attribute names are configured, the criterion is skipped entirely and only a debug
     * message records it. The query is then broader than the caller asked for.
     */
    protected DesignUserQuery with(String filterKey,
                                   Collection<String> attributeNames,
                                   String value,
                                   BiFunction<String, String, Filter> filterCreator) {
        if (attributeNames == null || attributeNames.isEmpty()) {
            if (logger.isDebugEnabled()) {
                logger.debug(
                    "No attribute names have been configured for filtering on %s, filtering would be ignored.".formatted(filterKey)
                );
            }
            return this;
        }
        
        OrFilter orFilter = createFilter(attributeNames, value, filterCreator);
        return withFilter(filterKey, orFilter);
    }
    
    /**
     * Applies filterCreator once per attribute name and ORs the results, so a value matches if any
     * mapped attribute matches it.
     */
    protected OrFilter createFilter(Collection<String> attributeNames,
                                    String value,
                                    BiFunction<String, String, Filter> filterCreator) {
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
     * Puts the filter under its key, replacing any earlier filter with that key.
     */
    protected DesignUserQuery withFilter(String filterKey, Filter query) {
        filtersMap.put(filterKey, query);
        return this;
    }
    
    protected AttributesMapper<DesignUser> getUserAttributesMapper() {
        return ldapConfiguration.getUserAttributesMapper();
    }
    
    protected Filter prepareQueryFilter() {
        
        AndFilter filter = new AndFilter();
        
        // The default filter is raw LDAP syntax and is inserted unescaped, for example
        // (objectClass=person).
        String defaultFilter = getUserProperties().getQuery().getDefaultFilter();
        if (StringUtils.isNotBlank(defaultFilter)) {
            filter.and(new HardcodedFilter(defaultFilter));
        }
        
        for (Filter valueFilter : filtersMap.values()) {
            filter.and(valueFilter);
        }
        
        // The tenant id provider may return no filter; the tenant id is then ignored and only a
        // debug message is logged.
        if (tenantId != null) {
            DesignLdapUserTenantIdProvider userTenantIdProvider = ldapConfiguration.getUserTenantIdProvider();
            Optional<Filter> tenantIdFilter = userTenantIdProvider.createTenantIdFilter(tenantId);
            if (tenantIdFilter.isPresent()) {
                filter.and(tenantIdFilter.get());
            } else if (logger.isDebugEnabled()) {
                logger.debug("DesignLdapUserTenantIdProvider: {} provided no filter. Tenant id filter will not be applied.", userTenantIdProvider);
            }
        }
        
        // Each configured first-name, last-name and display-name attribute gets a LikeFilter, and
        // these are ORed. For example, givenName and sn with "ker*" give
        // (|(givenName=ker*)(sn=ker*)). LikeFilter treats '*' as a wildcard, so text without '*'
        // must match an attribute value exactly.
        if (StringUtils.isNotEmpty(searchText)) {
            OrFilter searchTextFilter = new OrFilter();
            if (getUserProperties().getMappings().getFirstName() != null) {
                getUserProperties().getMappings().getFirstName().forEach(mapping -> searchTextFilter.or(new LikeFilter(mapping, searchText)));
            }
            if (getUserProperties().getMappings().getLastName() != null) {
                getUserProperties().getMappings().getLastName().forEach(mapping -> searchTextFilter.or(new LikeFilter(mapping, searchText)));
            }
            if (getUserProperties().getMappings().getDisplayName() != null) {
                getUserProperties().getMappings().getDisplayName().forEach(mapping -> searchTextFilter.or(new LikeFilter(mapping, searchText)));
            }
            filter.and(searchTextFilter);
        }
        
        return filter;
    }
    
    protected SearchControls createSearchControlsForQuery(LdapQuery query) {
        SearchControls controls = new SearchControls();
        // Subtree scope searches the whole tree below the base. A time limit of 0 means no limit,
        // and the count limit is copied from the query.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setTimeLimit(0);
        controls.setCountLimit(query.countLimit());
        // Only attributes are needed by the mapper, so the bound Java objects are not returned.
        controls.setReturningObjFlag(false);
        
        // The list query sets no attributes, so this is null, which asks the directory for all
        // attributes.
        controls.setReturningAttributes(query.attributes());
        return controls;
    }
    
    protected DirContextProcessor createDirContextProcessorForSort(DesignSortMode sortMode) {
        Collection<ListQueryParameterObject.OrderBy> orderBy = getOrderByCollectionSafe();
        // A server sort control is built on one attribute, so more than one order-by is rejected.
        if (orderBy.size() > 1) {
            throw new FlowableIllegalArgumentException("Only allowed to sort with one property");
        }
        
        if (!orderBy.isEmpty()) {
            ListQueryParameterObject.OrderBy order = orderBy.iterator().next();
            // The mapping check runs before the direction check, so an unmapped property is
            // reported even when the direction is also invalid.
            String sortProperty = getSortProperty(order.getColumnName());
            Collection<String> attributes = getSortAttributes(sortProperty);
            if (attributes == null || attributes.isEmpty()) {
                throw new FlowableIllegalArgumentException("Cannot sort by " + sortProperty + " no mappings have been defined for it");
            }
            
            // Only the exact string "asc" passes.
            if (!"asc".equals(order.getDirection())) {
                throw new FlowableIllegalArgumentException("Only allowed to sort in an ascending direction");
            }
            
            // Only the first mapped attribute is used for sorting
            String sortAttribute = attributes.iterator().next();
            SortControlDirContextProcessor sortControlDirContextProcessor = new SortControlDirContextProcessor(sortAttribute);
            // In CRITICAL mode, a server that cannot sort must fail the search rather than return
            // unsorted results.
            sortControlDirContextProcessor.setCritical(sortMode == DesignSortMode.CRITICAL);
            
            return sortControlDirContextProcessor;
        } else {
            // Without an order-by, a processor that adds no control is used, so the search runs
            // unsorted.
            return new LdapTemplate.NullDirContextProcessor();
        }
    }
    
    protected String getSortProperty(String columnName) {
        return COLUMN_TO_PROPERTY_MAPPING.getOrDefault(columnName, columnName);
    }
    
    protected Collection<String> getSortAttributes(String sortProperty) {
        DesignLdapUserProperties.Mappings mappings = getUserMappings();
        // COLUMN_TO_PROPERTY_MAPPING has no email entry, so "email" is reached only when the
        // column name is literally "email". Any other name throws.
        return switch (sortProperty) {
            case "id" -> mappings.getId();
            case "firstName" -> mappings.getFirstName();
            case "lastName" -> mappings.getLastName();
            case "displayName" -> mappings.getDisplayName();
            case "email" -> mappings.getEmail();
            default -> throw new FlowableIllegalArgumentException("Unsupported query property" + sortProperty);
        };
    }
}
