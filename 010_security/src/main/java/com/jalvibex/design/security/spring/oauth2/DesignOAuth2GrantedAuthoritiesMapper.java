/*
 * Maps authorities for OAuth2 login. It takes the attributes of the first OAuth2UserAuthority in
 * the incoming collection and picks a user id from the first configured attribute that is present.
 * It then passes the original authorities, those attributes and the id to the shared mapping
 * pipeline.
 */
package com.jalvibex.design.security.spring.oauth2;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.oauth2.core.user.OAuth2UserAuthority;

public class DesignOAuth2GrantedAuthoritiesMapper extends DesignOAuth2CommonGrantedAuthoritiesMapper implements GrantedAuthoritiesMapper {

    protected final Collection<String> idmUserIdAttributes;

    public DesignOAuth2GrantedAuthoritiesMapper(DesignOAuth2MapperProperties properties, Collection<String> idmUserIdAttributes) {
        super(properties);

        // A null or empty list falls back to the "sub" attribute.
        if (idmUserIdAttributes == null || idmUserIdAttributes.isEmpty()) {
            this.idmUserIdAttributes = Collections.singleton("sub");
        } else {
            this.idmUserIdAttributes = idmUserIdAttributes;
        }
    }

    @Override
    public Collection<? extends GrantedAuthority> mapAuthorities(Collection<? extends GrantedAuthority> authorities) {
        OAuth2UserAuthority userAuthority = getOAuth2UserAuthority(authorities);
        Map<String, Object> attributes;
        if (userAuthority != null) {
            attributes = userAuthority.getAttributes();
        } else {
            // Without a user authority the map is empty, the user id stays null, and only the
            // admin-authority match can add anything.
            attributes = Collections.emptyMap();
        }

        String username = null;
        // List order sets precedence: with ["preferred_username", "sub"], the first wins whenever
        // its key is present, even if its value is null.
        for (String idmUserIdAttribute : idmUserIdAttributes) {
            if (attributes.containsKey(idmUserIdAttribute)) {
                username = asString(attributes.get(idmUserIdAttribute));
                break;
            }
        }

        return mapAuthorities(authorities, attributes, username);
    }

    protected OAuth2UserAuthority getOAuth2UserAuthority(Collection<? extends GrantedAuthority> authorities) {
        // Only the first OAuth2UserAuthority counts; later ones are ignored.
        for (GrantedAuthority authority : authorities) {
            if (authority instanceof OAuth2UserAuthority) {
                return ((OAuth2UserAuthority) authority);
            }
        }
        return null;
    }
}
