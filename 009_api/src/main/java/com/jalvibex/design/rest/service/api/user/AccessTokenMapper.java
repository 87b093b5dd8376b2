/*
 * Converts access-token engine objects to REST responses and copies query request filters onto an
 * engine token query. Responses never carry a user or tenant id, and the new-token response also
 * exposes the plain-text value. In the query mapping, null request fields leave the query
 * untouched. The withoutExpiration flag is applied in a separate after-mapping step because it is
 * a no-argument method call rather than a property.
 */
package com.jalvibex.design.rest.service.api.user;

import com.jalvibex.design.engine.api.idm.DesignAccessToken;
import com.jalvibex.design.engine.api.idm.DesignAccessTokenQuery;
import com.jalvibex.design.engine.api.idm.DesignNewAccessToken;

import java.util.List;

import org.mapstruct.AfterMapping;
import org.mapstruct.BeanMapping;
import org.mapstruct.InheritConfiguration;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.Mappings;
import org.mapstruct.Named;
import org.mapstruct.NullValueCheckStrategy;
import org.mapstruct.NullValuePropertyMappingStrategy;

@Mapper(componentModel = "spring")
public interface AccessTokenMapper {

    /**
     * Reuses the ignore rules of the single-token map method, so userId and tenantId stay unset
     * here as well.
     */
    @Named("newAccessToken")
    @InheritConfiguration(name = "map")
    @Mapping(target = "value", source = "plainTextValue")
    CreateAccessTokenResponse mapNewToken(DesignNewAccessToken accessToken);
    
    @Mappings({
        @Mapping(target = "userId", ignore = true),
        @Mapping(target = "tenantId", ignore = true)
    })
    AccessTokenResponse map(DesignAccessToken accessToken);
    
    List<AccessTokenResponse> map(List<DesignAccessToken> tokens);

    @Mappings({
        @Mapping(target = "userId", ignore = true),
        @Mapping(target = "tenantId", ignore = true)
    })
    @BeanMapping(nullValuePropertyMappingStrategy = NullValuePropertyMappingStrategy.IGNORE, nullValueCheckStrategy = NullValueCheckStrategy.ALWAYS)
    void mapToQuery(@MappingTarget DesignAccessTokenQuery query, AccessTokenQueryRequest request);
    
    @AfterMapping
    default void afterQueryMapping(@MappingTarget DesignAccessTokenQuery query, AccessTokenQueryRequest request) {
        // Only an explicit TRUE restricts the query; null and false both leave expiration
        // unfiltered.
        if (Boolean.TRUE.equals(request.getWithoutExpiration())) {
            query.withoutExpiration();
        }
    }
}
