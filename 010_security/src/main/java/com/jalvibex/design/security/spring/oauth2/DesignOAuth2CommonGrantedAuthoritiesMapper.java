/*
 * Builds the final authority list from the incoming authorities, a map of claims or user
 * attributes, and two optional identity services. The steps run in a fixed order: copy the input,
 * add plain authorities and group authorities from the configured attributes, add one tenant
 * authority, then look up the user's tenant and groups, then fetch privileges for the user and
 * every group collected so far, and finally add the admin bundle. Privileges depend on the groups
 * gathered earlier, so reordering these steps changes the result. Settings are read from the
 * properties once, at construction; the services come from setters and may stay null, which skips
 * their steps.
 */
package com.jalvibex.design.security.spring.oauth2;

import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.engine.api.idm.DesignUserQuery;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

public class DesignOAuth2CommonGrantedAuthoritiesMapper {

    protected final Set<String> adminAuthorities;
    protected final Collection<String> authoritiesAttributes;
    protected final Collection<String> groupsAttributes;
    protected final String tenantAttribute;
    protected final String defaultTenant;

    protected DesignIdentityService identityService;
    protected DesignIdentityQueryService identityQueryService;

    public DesignOAuth2CommonGrantedAuthoritiesMapper(DesignOAuth2MapperProperties mapperProperties) {
        Collection<String> adminAuthorities = mapperProperties.getAdminAuthorities();
        // Copied into a set for fast contains checks; a null setting becomes an empty set, which
        // turns off the admin-authority match.
        this.adminAuthorities = adminAuthorities != null ? new HashSet<>(adminAuthorities) : Collections.emptySet();
        this.authoritiesAttributes = mapperProperties.getAuthoritiesAttributes();
        this.groupsAttributes = mapperProperties.getGroupsAttributes();
        this.tenantAttribute = mapperProperties.getTenantAttribute();
        this.defaultTenant = mapperProperties.getDefaultTenant();
    }

    protected Collection<? extends GrantedAuthority> mapAuthorities(Collection<? extends GrantedAuthority> authorities, Map<String, Object> attributes) {
        return mapAuthorities(authorities, attributes, null);
    }

    protected Collection<? extends GrantedAuthority> mapAuthorities(Collection<? extends GrantedAuthority> authorities, Map<String, Object> attributes, String userId) {
        // A new list, so the caller's collection is not modified; duplicates are not removed, so a
        // group from both claims and identity service appears twice.
        List<GrantedAuthority> newAuthorities = new ArrayList<>(authorities);

        String tenantId = null;
        // With an empty map, for example when no user authority was found, no claim authorities
        // and no default tenant are added.
        if (!attributes.isEmpty()) {
            newAuthorities.addAll(collectGrantedAuthorities(authoritiesAttributes, attributes, SimpleGrantedAuthority::new));
            newAuthorities.addAll(collectGrantedAuthorities(groupsAttributes, attributes, DesignSecurityUtils::createGroupAuthority));
            GrantedAuthority tenantAuthority = collectAuthority(tenantAttribute, attributes, DesignSecurityUtils::createTenantAuthority);
            if (tenantAuthority != null) {
                newAuthorities.add(tenantAuthority);
                // Remembered so the user query below is restricted to this tenant.
                tenantId = DesignSecurityUtils.extractTenantIdFromAuthorities(Collections.singleton(tenantAuthority));
            } else if (defaultTenant != null) {
                // The default tenant is used only when no tenant authority exists yet, including
                // incoming ones; if one exists, tenantId stays null and the query is not
                // tenant-scoped.
                boolean hasNoTenantInAuthorities = newAuthorities.stream().noneMatch(DesignSecurityUtils::isTenantAuthority);
                if (hasNoTenantInAuthorities) {
                    newAuthorities.add(DesignSecurityUtils.createTenantAuthority(defaultTenant));
                    tenantId = defaultTenant;
                }
            }
        }

        boolean isAdmin = false;

        if (userId != null) {
            if (identityQueryService != null) {
                DesignUserQuery userQuery = identityQueryService.createUserQuery().id(userId);
                if (tenantId != null) {
                    userQuery.tenantId(tenantId);
                }
                DesignUser user = userQuery.singleResult();
                // The stored tenant of the user is added only when claims gave no tenant; a user
                // outside the requested tenant yields null and adds nothing.
                if (user != null && tenantId == null && StringUtils.isNotBlank(user.getTenantId())) {
                    newAuthorities.add(DesignSecurityUtils.createTenantAuthority(user.getTenantId()));
                }
                // Groups are looked up by user id even when the user query found no user.
                Collection<String> userGroups = identityQueryService.findGroupsForUser(userId);
                for (String userGroup : userGroups) {
                    newAuthorities.add(DesignSecurityUtils.createGroupAuthority(userGroup));
                }
            }

            if (identityService != null) {
                // Includes groups from claims as well as groups from the identity service, so
                // privileges granted to claim-only groups still apply.
                Collection<String> userGroups = DesignSecurityUtils.extractGroupsFromAuthorities(newAuthorities);
                Collection<String> privileges = identityService.findPrivilegesForUserIdOrGroups(userId, userGroups);
                for (String privilege : privileges) {
                    // A privilege "admin" yields "access-admin" and also turns on the full admin
                    // bundle below.
                    newAuthorities.add(new SimpleGrantedAuthority("access-" + privilege));
                    if ("admin".equals(privilege)) {
                        isAdmin = true;
                    }
                }
            }
        }

        // Exact string match: with admin authorities {"ROLE_ADMIN"} and a roles claim
        // "ROLE_ADMIN,USER", the first split value matches and isAdmin becomes true.
        if (!adminAuthorities.isEmpty()) {
            for (GrantedAuthority authority : newAuthorities) {
                if (adminAuthorities.contains(authority.getAuthority())) {
                    isAdmin = true;
                    break;
                }
            }
        }

        if (isAdmin) {
            // "access-admin" may now appear twice if the privilege step already added it.
            newAuthorities.add(new SimpleGrantedAuthority("access-admin"));
            newAuthorities.add(new SimpleGrantedAuthority("access-formComponentDeveloper"));
            newAuthorities.add(new SimpleGrantedAuthority("access-userManagement"));
            newAuthorities.add(new SimpleGrantedAuthority("access-paletteManagement"));
            newAuthorities.add(new SimpleGrantedAuthority("access-pluginManagement"));
            newAuthorities.add(new SimpleGrantedAuthority("access-tagManagement"));
            newAuthorities.add(new SimpleGrantedAuthority("access-workspaceCreate"));
        }

        return newAuthorities;
    }

    protected Collection<? extends GrantedAuthority> collectGrantedAuthorities(Collection<String> attributesLocation, Map<String, Object> attributes,
            Function<String, GrantedAuthority> authorityCreator) {
        // A null or empty list of attribute names means this kind of authority is not read from
        // claims.
        if (attributesLocation == null || attributesLocation.isEmpty()) {
            return Collections.emptyList();
        }

        List<GrantedAuthority> newAuthorities = new ArrayList<>();
        for (String attribute : attributesLocation) {
            // A missing attribute gives null, which converts to an empty collection and adds
            // nothing.
            Object attributeValue = attributes.get(attribute);
            Collection<String> extraAuthorities = asStringCollection(attributeValue);
            for (String extraAuthority : extraAuthorities) {
                newAuthorities.add(authorityCreator.apply(extraAuthority));
            }
        }
        return newAuthorities;
    }

    protected GrantedAuthority collectAuthority(String attributeLocation, Map<String, Object> attributes,
            Function<String, GrantedAuthority> authorityCreator) {
        if (StringUtils.isBlank(attributeLocation)) {
            return null;
        }

        Object attributeValue = attributes.get(attributeLocation);
        // A single-element list such as ["t1"] becomes "t1"; a blank result means no tenant
        // authority.
        String stringValue = asString(attributeValue);
        if (StringUtils.isNotBlank(stringValue)) {
            return authorityCreator.apply(stringValue);
        }

        return null;
    }

    /**
     * Unwraps only one-element collections; any other non-null value, including larger
     * collections, falls back to toString.
     */
    protected String asString(Object value) {
        if (value instanceof String) {
            return value.toString();
        } else if (value instanceof Collection && ((Collection<?>) value).size() == 1) {
            return ((Collection<?>) value).iterator().next().toString();
        } else if (value != null) {
            return value.toString();
        }
        return null;
    }

    protected Collection<String> asStringCollection(Object value) {
        if (value instanceof Collection) {
            // Collection elements are used as they are, without splitting or trimming.
            return (Collection<String>) value;
        } else if (value instanceof String) {
            // A comma-separated string is split, for example "a,b" gives "a" and "b"; spaces are
            // kept, so "a, b" gives " b".
            return Arrays.asList(((String) value).split(","));
        }
        return Collections.emptyList();
    }

    /**
     * Optional: while null, privilege lookup and the "admin" privilege path are skipped.
     */
    public void setIdentityService(DesignIdentityService identityService) {
        this.identityService = identityService;
    }

    /**
     * Optional: while null, the tenant and group lookups by user id are skipped.
     */
    public void setIdentityQueryService(DesignIdentityQueryService identityQueryService) {
        this.identityQueryService = identityQueryService;
    }
}
