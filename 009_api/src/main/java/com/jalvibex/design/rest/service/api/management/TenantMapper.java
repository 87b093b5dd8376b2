/*
 * Maps Tenant models to TenantResponse objects, singly or as a list. It is declared as a MapStruct
 * mapper exposed as a Spring bean.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.Tenant;

import java.util.List;

import org.mapstruct.Mapper;

@Mapper(componentModel = "spring")
public interface TenantMapper {

    TenantResponse map(Tenant tenant);

    List<TenantResponse> map(List<Tenant> models);

}
