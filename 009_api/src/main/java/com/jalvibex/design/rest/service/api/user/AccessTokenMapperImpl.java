/*
 * Carries out the mapping declared by AccessTokenMapper by hand. Engine tokens become response
 * objects, with Date times converted to Instant, and request filters become DesignAccessTokenQuery
 * calls, with Instant converted back to Date. Every method returns null or does nothing for a null
 * input. mapToQuery ends by calling the interface's after-mapping hook so the withoutExpiration
 * flag is honoured.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.api.idm.DesignNewAccessToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class AccessTokenMapperImpl implements AccessTokenMapper {

    @Override
    public CreateAccessTokenResponse mapNewToken(DesignNewAccessToken token) {
        if (token == null) {
            return null;
        }

        CreateAccessTokenResponse createAccessTokenResponse = new CreateAccessTokenResponse();

        // Only this method copies the plain-text value; map leaves it out, and neither method sets
        // userId or tenantId.
        createAccessTokenResponse.setValue(token.getPlainTextValue());
        createAccessTokenResponse.setId(token.getId());
        createAccessTokenResponse.setName(token.getName());
        createAccessTokenResponse.setDescription(token.getDescription());
        // A missing time stays null in the response instead of causing a NullPointerException from
        // toInstant.
        if (token.getCreationTime() != null) {
            createAccessTokenResponse.setCreationTime(token.getCreationTime().toInstant());
        }
        if (token.getExpirationTime() != null) {
            createAccessTokenResponse.setExpirationTime(token.getExpirationTime().toInstant());
        }

        return createAccessTokenResponse;
    }

    @Override
    public AccessTokenResponse map(DesignAccessToken token) {
        if (token == null) {
            return null;
        }

        AccessTokenResponse accessTokenResponse = new AccessTokenResponse();

        accessTokenResponse.setId(token.getId());
        accessTokenResponse.setName(token.getName());
        accessTokenResponse.setDescription(token.getDescription());
        if (token.getCreationTime() != null) {
            accessTokenResponse.setCreationTime(token.getCreationTime().toInstant());
        }
        if (token.getExpirationTime() != null) {
            accessTokenResponse.setExpirationTime(token.getExpirationTime().toInstant());
        }

        return accessTokenResponse;
    }

    @Override
    public List<AccessTokenResponse> map(List<DesignAccessToken> tokens) {
        if (tokens == null) {
            return null;
        }

        // The list is sized to the input and filled in order; a null element becomes a null entry
        // because map returns null for it.
        List<AccessTokenResponse> list = new ArrayList<AccessTokenResponse>(tokens.size());
        for (DesignAccessToken designAccessToken : tokens) {
            list.add(map(designAccessToken));
        }

        return list;
    }

    @Override
    public void mapToQuery(DesignAccessTokenQuery query, AccessTokenQueryRequest request) {
        // Returning early also skips afterQueryMapping, which would otherwise dereference the null
        // request.
        if (request == null) {
            return;
        }
        // Each filter is applied only when set, so a request with no fields yields an unfiltered
        // query; query must be non-null whenever any field is set.
        if (request.getName() != null) {
            query.name(request.getName());
        }
        if (request.getSearchText() != null) {
            query.searchText(request.getSearchText());
        }
        if (request.getCreatedBefore() != null) {
            // Date.from throws IllegalArgumentException for an Instant outside the range a Date
            // can hold.
            query.createdBefore(Date.from(request.getCreatedBefore()));
        }
        if (request.getCreatedAfter() != null) {
            query.createdAfter(Date.from(request.getCreatedAfter()));
        }
        if (request.getExpiresBefore() != null) {
            query.expiresBefore(Date.from(request.getExpiresBefore()));
        }
        if (request.getExpiresAfter() != null) {
            query.expiresAfter(Date.from(request.getExpiresAfter()));
        }

        // Mirrors the @AfterMapping declared on the interface, applying withoutExpiration only
        // when it is TRUE.
        afterQueryMapping(query, request);
    }
}
