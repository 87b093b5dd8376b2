/*
 * Implements TenantMapper by copying id, name, description and creation time from a Tenant into a
 * new TenantResponse. The list form calls the single-tenant map for each element.
 */
package com.jalvibex.design.rest.service.api.management;

import com.jalvibex.design.engine.api.management.Tenant;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TenantMapperImpl implements TenantMapper {

    @Override
    public TenantResponse map(Tenant tenant) {
        // A null tenant maps to null rather than to an empty response.
        if (tenant == null) {
            return null;
        }

        TenantResponse tenantResponse = new TenantResponse();

        tenantResponse.setId(tenant.getId());
        tenantResponse.setName(tenant.getName());
        tenantResponse.setDescription(tenant.getDescription());

        // createdAt stays unset when the tenant has no creation time; otherwise it is converted to
        // an Instant.
        if (tenant.getCreatedAt() != null) {
            tenantResponse.setCreatedAt(tenant.getCreatedAt().toInstant());
        }

        return tenantResponse;
    }

    @Override
    public List<TenantResponse> map(List<Tenant> models) {
        if (models == null) {
            return null;
        }

        // The result keeps the input order and size, and null entries become null elements.
        List<TenantResponse> list = new ArrayList<>(models.size());
        for (Tenant tenant : models) {
            list.add(map(tenant));
        }

        return list;
    }

}
