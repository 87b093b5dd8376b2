/*
 * Loads a user by id through the identity query service and turns it into Spring Security
 * UserDetails. Its authorities combine a fixed modeler authority, an optional tenant authority,
 * one authority per group, and one per privilege found for the user or those groups. The group ids
 * fetched for the user are reused in the privilege lookup, so group membership feeds both kinds of
 * authority. The admin privilege also expands into a fixed set of further access authorities.
 */
package com.jalvibex.design.security.spring.userdetails;

import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignUser;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class DesignUserDetailsService implements UserDetailsService {
    
    protected final DesignIdentityQueryService identityQueryService;
    protected final DesignIdentityService identityService;
    
    public DesignUserDetailsService(DesignIdentityQueryService identityQueryService, DesignIdentityService identityService) {
        this.identityQueryService = identityQueryService;
        this.identityService = identityService;
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // The username is matched against the user id, not a separate login name, and singleResult
        // yields null when nothing matches.
        DesignUser user = identityQueryService.createUserQuery()
            .id(username)
            .singleResult();
        
        if (user == null) {
            throw new UsernameNotFoundException("user (" + username + ") could not be found");
        }
        
        return createUserDetails(user);
    }
    
    protected UserDetails createUserDetails(DesignUser user) {
        
        String userId = user.getId();
        // A set collapses duplicates: an admin privilege plus an explicit userManagement privilege
        // still yields access-userManagement only once.
        Set<GrantedAuthority> grantedAuthorities = new HashSet<>();
        // Every loaded user gets this authority, whatever their groups or privileges.
        grantedAuthorities.add(new SimpleGrantedAuthority("access-modeler"));
        
        // The tenant authority is added only when the tenant id is neither null nor empty.
        if (StringUtils.isNotEmpty(user.getTenantId())) {
            grantedAuthorities.add(DesignSecurityUtils.createTenantAuthority(user.getTenantId()));
        }
        
        Collection<String> userGroups = identityQueryService.findGroupsForUser(userId);
        for (String group : userGroups) {
            grantedAuthorities.add(DesignSecurityUtils.createGroupAuthority(group));
        }
        
        // Privileges are looked up for the user id together with the group ids fetched just above,
        // so group-level privileges are included.
        Collection<String> privileges = identityService.findPrivilegesForUserIdOrGroups(userId, userGroups);
        for (String privilege : privileges) {
            // Each privilege name gets the access- prefix; for example "admin" becomes
            // "access-admin".
            grantedAuthorities.add(new SimpleGrantedAuthority("access-" + privilege));
            
            // The comparison is exact and case-sensitive, and a match adds seven more authorities
            // on top of access-admin.
            if ("admin".equals(privilege)) {
                grantedAuthorities.add(new SimpleGrantedAuthority("access-rest-api"));
                grantedAuthorities.add(new SimpleGrantedAuthority("access-formComponentDeveloper"));
                grantedAuthorities.add(new SimpleGrantedAuthority("access-userManagement"));
                grantedAuthorities.add(new SimpleGrantedAuthority("access-tagManagement"));
                grantedAuthorities.add(new SimpleGrantedAuthority("access-paletteManagement"));
                grantedAuthorities.add(new SimpleGrantedAuthority("access-pluginManagement"));
                grantedAuthorities.add(new SimpleGrantedAuthority("access-workspaceCreate"));
            }
        }
        
        // A null or blank password is replaced by "", because Spring's User builder rejects a null
        // password.
        return User.withUsername(userId)
            .password(StringUtils.defaultIfBlank(user.getPassword(), ""))
            .authorities(grantedAuthorities)
            .build();
        
    }
    
}
