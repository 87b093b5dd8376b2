/*
 * Builds and runs LDAP searches for groups behind the engine's group query API. The id, ids, name
 * and key criteria become finished filters stored in filtersMap. Member, member DN, tenant and
 * search text are kept as raw values that prepareQueryFilter resolves only when the query runs.
 * executeList and executeCount both call prepareQueryFilter first, and a null result
 * short-circuits to an empty list or zero without contacting the directory. executeList adds a
 * server-side sort control when sorting is enabled in the group configuration; it allows a single
 * ascending order property.
 */
package com.jalvibex.design.engine.impl.idm.ldap;

import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignGroupQuery;
import com.jalvibex.design.engine.api.idm.ldap.DesignDistinguishedNameProvider;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapConfigurationApi;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapGroupProperties;
import com.jalvibex.design.engine.api.idm.ldap.DesignLdapGroupTenantIdProvider;
import com.jalvibex.design.engine.api.idm.ldap.DesignSortMode;
import com.jalvibex.design.engine.api.idm.ldap.DesignSortProperties;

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
import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.query.AbstractQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ldap.control.SortControlDirContextProcessor;
import org.springframework.ldap.core.AttributesMapper;
import org.springframework.ldap.core.DirContextProcessor;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.CountNameClassPairCallbackHandler;
import org.springframework.ldap.filter.AndFilter;
import org.springframework.ldap.filter.EqualsFilter;
import org.springframework.ldap.filter.Filter;
import org.springframework.ldap.filter.HardcodedFilter;
import org.springframework.ldap.filter.LikeFilter;
import org.springframework.ldap.filter.NotFilter;
import org.springframework.ldap.filter.OrFilter;
import org.springframework.ldap.filter.PresentFilter;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;

public class DesignLdapGroupQuery extends AbstractQuery<DesignGroupQuery, DesignGroup> implements DesignGroupQuery {

    /**
     * Sort properties passed to orderBy. If the order column arrives as one of these bare names,
     * for example "key", getSortProperty passes it through unchanged and getSortAttributes
     * switches on it.
     */
    public static final QueryProperty GROUP_ID = new DesignLdapQueryProperty("id");
    public static final QueryProperty GROUP_KEY = new DesignLdapQueryProperty("key");
    public static final QueryProperty GROUP_NAME = new DesignLdapQueryProperty("name");
    public static final QueryProperty GROUP_TYPE = new DesignLdapQueryProperty("type");

    /**
     * Translates SQL-style column names into the property names that getSortAttributes accepts.
     * Unknown names pass through as they are: "RES.NAME_" becomes "name", and "name" stays "name".
     */
    protected static final Map<String, String> COLUMN_TO_PROPERTY_MAPPING = Map.of(
        "RES.ID_", "id",
        "RES.KEY_", "key",
        "RES.NAME_", "name",
        "RES.TYPE_", "type"
    );

    protected final DesignLdapConfigurationApi ldapConfiguration;
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Filters keyed by criterion, such as "groupName" or "groupIds". Setting the same criterion
     * again overwrites the earlier filter, so only the last call of each kind counts. HashMap
     * order makes the order of the AND terms unspecified, which does not change which entries
     * match.
     */
    protected Map<String, Filter> filtersMap = new HashMap<>();

    /**
     * Raw criteria that are resolved only in prepareQueryFilter; null means the criterion is not
     * applied.
     */
    protected String groupMember;
    protected List<String> groupMembers;
    protected String groupMemberDn;
    protected String tenantId;
    protected String searchText;

    protected DesignLdapGroupQuery(DesignLdapConfigurationApi ldapConfiguration) {
        this.ldapConfiguration = ldapConfiguration;
    }

    @Override
    public List<DesignGroup> executeList(CommandContext commandContext) {
        Filter queryFilter = prepareQueryFilter();
        // A null filter means a member criterion resolved to no user DN, so no group could match
        // and the directory is not searched.
        if (queryFilter != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Executing query {}", queryFilter);
            }

            // A maxResults of zero or less leaves the count limit at 0, which LDAP treats as
            // unlimited; maxResults 25 caps the search at 25 entries.
            int countLimit = 0;
            if (maxResults > 0) {
                countLimit = maxResults;
            }

            LdapQuery query = LdapQueryBuilder.query()
                .base(getQueryBase())
                .countLimit(countLimit)
                .filter(queryFilter);

            DesignSortProperties sort = getSort();
            AttributesMapper<DesignGroup> searchMapper = getAttributesMapper();

            // A sort needs the search overload that takes explicit SearchControls and a
            // DirContextProcessor, so the query is unpacked into its base, its encoded filter and
            // controls built from it. With sorting disabled, the simpler LdapQuery overload is
            // used. When sorting is enabled but no order was requested, a no-op processor is
            // passed.
            List<DesignGroup> results =
                sort != null && sort.getMode() != DesignSortMode.DISABLED
                    ? ldapConfiguration.getLdapOperations().search(query.base(), query.filter().encode(),
                    createSearchControlsForQuery(query), searchMapper, createDirContextProcessorForSort(sort.getMode()))
                    : ldapConfiguration.getLdapOperations().search(query, searchMapper);
            if (logger.isDebugEnabled()) {
                logger.debug("Found {} results", results.size());
            }

            return results;
        } else {
            logger.debug("Preparation of query returned no filter. This means there is certain criteria that would return no results");
            return Collections.emptyList();
        }
    }

    @Override
    public long executeCount(CommandContext commandContext) {
        Filter queryFilter = prepareQueryFilter();
        if (queryFilter != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Executing query count {}", queryFilter);
            }

            // Only the distinguished-name attribute is requested, because the handler just counts
            // the returned name-class pairs. No count limit is set, so maxResults does not cap the
            // count.
            LdapQuery query = LdapQueryBuilder.query()
                .base(getQueryBase())
                .attributes(getDistinguishedName())
                .filter(queryFilter);
            CountNameClassPairCallbackHandler countCallbackHandler = new CountNameClassPairCallbackHandler();
            ldapConfiguration.getLdapOperations().search(query, countCallbackHandler);
            int count = countCallbackHandler.getNoOfRows();
            if (logger.isDebugEnabled()) {
                logger.debug("There were {} results", count);
            }

            return count;
        } else {
            logger.debug("Preparation of query returned no filter. This means there is certain criteria that would return no results");
            return 0;
        }
    }

    /**
     * Searches the whole subtree below the base with no time limit and the query's count limit.
     * Objects are not returned, because the mapper works from attributes only.
     */
    protected SearchControls createSearchControlsForQuery(LdapQuery query) {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        controls.setTimeLimit(0);
        controls.setCountLimit(query.countLimit());
        controls.setReturningObjFlag(false);

        controls.setReturningAttributes(query.attributes());
        return controls;
    }

    /**
     * Turns the single requested order into a server-side sort control. More than one order
     * throws, a property with no configured attribute throws, and any direction other than "asc"
     * throws. With no order, a NullDirContextProcessor leaves results in server order.
     */
    protected DirContextProcessor createDirContextProcessorForSort(DesignSortMode sortMode) {
        Collection<OrderBy> orderBy = getOrderByCollectionSafe();

        if (orderBy.size() > 1) {
            throw new FlowableIllegalArgumentException("Only allowed to sort with one property");
        }

        if (!orderBy.isEmpty()) {
            OrderBy order = orderBy.iterator().next();
            // For example, orderByName adds GROUP_NAME, its column resolves to "name", and the
            // configured name attributes become the candidate sort keys.
            String sortProperty = getSortProperty(order.getColumnName());
            Collection<String> attributes = getSortAttributes(sortProperty);

            if (attributes == null || attributes.isEmpty()) {
                throw new FlowableIllegalArgumentException("Cannot sort by " + sortProperty + " no mappings have been defined for it");
            }

            if (!"asc".equals(order.getDirection())) {
                throw new FlowableIllegalArgumentException("Only allowed to sort in an ascending direction");
            }

            // We'll use the first sortable attribute we get
            String sortAttribute = attributes.iterator().next();

            SortControlDirContextProcessor sortControlDirContextProcessor = new SortControlDirContextProcessor(sortAttribute);
            // A critical control makes a server that cannot sort fail the search instead of
            // returning unsorted results.
            sortControlDirContextProcessor.setCritical(sortMode == DesignSortMode.CRITICAL);
            return sortControlDirContextProcessor;
        }

        return new LdapTemplate.NullDirContextProcessor();
    }

    /**
     * Rebuilds the filter on every call, so list and count apply the same criteria. All parts are
     * combined with AND: the configured default filter, the stored filters, member conditions,
     * tenant and search text.
     */
    protected Filter prepareQueryFilter() {
        AndFilter filter = new AndFilter();
        String defaultFilter = getGroupProperties().getQuery().getDefaultFilter();
        if (StringUtils.isNotBlank(defaultFilter)) {
            filter.and(new HardcodedFilter(defaultFilter));
        }

        for (Filter valueFilter : filtersMap.values()) {
            filter.and(valueFilter);
        }

        // The user id is first translated into user DNs through the provider. Returning null when
        // none are found makes the caller return empty or zero instead of running a filter that
        // cannot match.
        if (groupMember != null) {
            Collection<String> userDns = getDistinguishedNameProvider().getUserDns(Collections.singleton(groupMember));

            if (userDns.isEmpty()) {
                return null;
            }

            filter.and(memberFilter(userDns));
        }

        if (groupMembers != null) {
            Collection<String> userDns = getDistinguishedNameProvider().getUserDns(groupMembers);

            if (userDns.isEmpty()) {
                return null;
            }

            filter.and(memberFilter(userDns));
        }

        // A DN given directly needs no lookup and is matched as it is.
        if (groupMemberDn != null) {
            Collection<String> userDns = Collections.singleton(groupMemberDn);
            filter.and(memberFilter(userDns));
        }

        // The tenant provider may decline to produce a filter. In that case results are not
        // restricted by tenant, and this is only logged at debug level.
        if (tenantId != null) {
            DesignLdapGroupTenantIdProvider groupTenantIdProvider = ldapConfiguration.getGroupTenantIdProvider();
            Optional<Filter> tenantIdFilter = groupTenantIdProvider.createTenantIdFilter(this.tenantId);

            if (tenantIdFilter.isPresent()) {
                filter.and(tenantIdFilter.get());
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("LdapGroupTenantIdProvider: {} provided no filter. Tenant id filter will not be applied.", groupTenantIdProvider);
                }
            }
        }

        // The search text is matched against every key and name attribute, and any match
        // qualifies. LikeFilter keeps "*" as a wildcard, so a caller wanting partial matches
        // passes something like "dev*".
        if (StringUtils.isNotEmpty(searchText)) {
            DesignLdapGroupProperties.Mappings mappings = getGroupMappings();

            OrFilter searchTextFilter = new OrFilter();
            if (mappings.getKey() != null) {
                mappings.getKey().forEach(mapping -> searchTextFilter.or(new LikeFilter(mapping, searchText)));
            }

            if (mappings.getName() != null) {
                mappings.getName().forEach(mapping -> searchTextFilter.or(new LikeFilter(mapping, searchText)));
            }

            filter.and(searchTextFilter);
        }

        return filter;
    }

    /**
     * A group matches when its configured member attribute equals any of the DNs. With two DNs the
     * result is an OR of two equality tests on that one attribute.
     */
    protected Filter memberFilter(Collection<String> memberDns) {
        OrFilter memberFilter = new OrFilter();
        for (String memberDn : memberDns) {
            memberFilter.or(new EqualsFilter(getGroupMappings().getMember(), memberDn));
        }

        return memberFilter;
    }

    @Override
    public DesignGroupQuery id(String groupId) {
        // The value is compared for equality on every attribute that determineId returns, and a
        // match on any one of them is enough. Missing mappings fail when this method is called
        // rather than when the query executes.
        Collection<String> mappings = getGroupMappings().determineId();
        if (mappings != null && !mappings.isEmpty()) {
            return with("groupID", mappings, groupId, EqualsFilter::new);
        } else {
            throw new FlowableIllegalArgumentException("Not possible to search by groupId when no id or key mappings are provided.");

        }
    }

    @Override
    public DesignGroupQuery ids(List<String> groupIds) {
        Collection<String> mappings = getGroupMappings().determineId();
        if (mappings != null && !mappings.isEmpty()) {
            OrFilter idsFilter = new OrFilter();
            // Each id contributes its own OR over the mappings, nested inside the outer OR. For
            // ids a and b with one attribute cn, this gives (|(|(cn=a))(|(cn=b))).
            for (String groupId : groupIds) {

                idsFilter.or(createFilter(mappings, groupId, EqualsFilter::new));
            }
            if (groupIds.isEmpty()) {
                // No ids means no group can match, so use a condition no entry satisfies.
                idsFilter.or(new NotFilter(new PresentFilter("objectclass")));
            }
            return withFilter("groupIds", idsFilter);

        } else {
            throw new FlowableIllegalArgumentException("Not possible to search by groupIds when no id or key mappings are provided.");

        }
    }

    @Override
    public DesignGroupQuery name(String groupName) {
        // Name matching is exact equality on each configured name attribute, unlike the
        // wildcard-capable searchText.
        Collection<String> mappings = getGroupMappings().getName();
        if (mappings != null && !mappings.isEmpty()) {
            return with("groupName", mappings, groupName, EqualsFilter::new);
        } else {
            throw new FlowableIllegalArgumentException("Not possible to search by groupName when no name mappings are provided.");

        }
    }

    @Override
    public DesignGroupQuery key(String groupKey) {
        Collection<String> mappings = getGroupMappings().determineKey();
        if (mappings != null && !mappings.isEmpty()) {
            return with("groupKey", mappings, groupKey, EqualsFilter::new);
        } else {
            throw new FlowableIllegalArgumentException("Not possible to search by groupKey when no id or key mappings are provided.");

        }
    }

    public DesignGroupQuery memberDn(String groupMemberDn) {
        // Bypasses the user-DN lookup that member performs, so an unknown DN simply matches
        // nothing instead of short-circuiting the query.
        this.groupMemberDn = groupMemberDn;
        return this;
    }

    @Override
    public DesignGroupQuery tenatId(String tenantId) {
        // Stored only; the configured tenant provider turns it into a filter when the query
        // executes.
        this.tenantId = tenantId;
        return this;
    }

    @Override
    public DesignGroupQuery member(String groupMemberUserId) {
        this.groupMember = groupMemberUserId;
        return this;
    }

    @Override
    public DesignGroupQuery orderByKey() {
        return orderBy(GROUP_KEY);
    }

    @Override
    public DesignGroupQuery orderById() {
        return orderBy(GROUP_ID);
    }

    @Override
    public DesignGroupQuery orderByName() {
        return orderBy(GROUP_NAME);
    }

    @Override
    public DesignGroupQuery searchText(String searchText) {
        this.searchText = searchText;
        return this;
    }

    protected DesignGroupQuery with(String filterKey, Collection<String> attributeNames, String value, BiFunction<String, String, Filter> filterCreator) {
        OrFilter orFilter = createFilter(attributeNames, value, filterCreator);
        return withFilter(filterKey, orFilter);
    }

    protected DesignLdapGroupProperties.Mappings getGroupMappings() {
        return getGroupProperties().getMappings();
    }

    protected DesignLdapGroupProperties getGroupProperties() {
        return ldapConfiguration.getGroupProperties();
    }

    protected DesignDistinguishedNameProvider getDistinguishedNameProvider() {
        return ldapConfiguration.getDistinguishedNameProvider();
    }

    protected String getQueryBase() {
        return getGroupProperties().getQuery().getBase();
    }

    protected AttributesMapper<DesignGroup> getAttributesMapper() {
        return ldapConfiguration.getGroupAttributeMapper();
    }

    protected String getDistinguishedName() {
        return getGroupMappings().getDistinguishedName();
    }

    protected DesignSortProperties getSort() {
        return getGroupProperties().getSort();
    }

    protected String getSortProperty(String columnName) {
        return COLUMN_TO_PROPERTY_MAPPING.getOrDefault(columnName, columnName);
    }

    /**
     * Looks up the configured attributes for a sort property. An unknown property throws, while a
     * null or empty result is rejected by the caller.
     */
    protected Collection<String> getSortAttributes(String sortProperty) {
        DesignLdapGroupProperties.Mappings mappings = getGroupMappings();

        return switch (sortProperty) {
            case "id" -> mappings.determineId();
            case "key" -> mappings.getKey();
            case "name" -> mappings.getName();
            case "type" -> mappings.getType();
            default -> throw new FlowableIllegalArgumentException("Unsupported query property" + sortProperty);
        };
    }

    protected DesignGroupQuery withFilter(String filterKey, Filter query) {
        filtersMap.put(filterKey, query);
        return this;
    }

    /**
     * Builds an OR of one filter per attribute and rejects an empty attribute list. For attributes
     * cn and ou, value x and EqualsFilter::new, it yields (|(cn=x)(ou=x)).
     */
    protected OrFilter createFilter(Collection<String> attributeNames, String value, BiFunction<String, String, Filter> filterCreator) {
        if (attributeNames.isEmpty()) {
            throw new FlowableIllegalArgumentException("Attribute names have to be provided to be able to query");
        }
        OrFilter orFilter = new OrFilter();

        for (String attributeName : attributeNames) {
            orFilter.or(filterCreator.apply(attributeName, value));
        }
        return orFilter;
    }
}
