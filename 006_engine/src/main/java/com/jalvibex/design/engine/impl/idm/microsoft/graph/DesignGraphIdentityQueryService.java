/*
 * Creates Graph-backed user and group queries that share one configuration, object mapper and base
 * URL, and finds a user's groups by listing a member group query and collecting each group's key.
 * The base URL is passed at query creation time, so setBaseUrl affects only queries created
 * afterwards.
 */
package com.jalvibex.design.engine.impl.idm.microsoft.graph;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.idm.DesignGroup;
import com.jalvibex.design.engine.api.idm.DesignGroupQuery;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;

import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesignGraphIdentityQueryService implements DesignIdentityQueryService
{

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final DesignGraphConfiguration configurationApi;
    protected ObjectMapper objectMapper;
    protected String baseUrl;

    /**
     * The constructor stores baseUrl as given. Only setBaseUrl rejects blank values and strips a
     * trailing slash.
     */
    public DesignGraphIdentityQueryService(DesignGraphConfiguration configurationApi, ObjectMapper objectMapper, String baseUrl)
    {
        this.objectMapper = objectMapper;
        this.baseUrl = baseUrl;
        this.configurationApi = configurationApi;
    }

    @Override
    public DesignUserQuery createUserQuery()
    {
        return new DesignGraphUserQuery(configurationApi, objectMapper, baseUrl);
    }
    
    @Override
    public DesignGroupQuery createGroupQuery()
    {
        return new DesignGraphGroupQuery(configurationApi, objectMapper, baseUrl);
    }
    
    @Override
    public Collection<String> findGroupsForUser(String userId)
    {
        // The member criterion makes the query read the user's transitive memberships, so keys of
        // indirectly joined groups are included. An empty result yields an immutable empty list.
        List<DesignGroup> groups = createGroupQuery().member(userId).list();
        if (!groups.isEmpty())
        {
            return groups.stream().map(DesignGroup::getKey).toList();
        }
        return List.of();
    }
    
    public void setBaseUrl(String baseUrl)
    {
        if (StringUtils.isBlank(baseUrl))
        {
            throw new FlowableIllegalArgumentException("baseUrl cannot be empty");
        }
        // Removes a single trailing slash, so "api/" becomes "api" but "api//" becomes "api/".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0,baseUrl.length() - 1) : baseUrl;
    }
}
