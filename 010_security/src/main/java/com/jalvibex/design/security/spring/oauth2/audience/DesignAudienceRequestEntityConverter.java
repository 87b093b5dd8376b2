/*
 * Builds extra form parameters for the token request of an OAuth2 grant by adding an "audience"
 * value looked up by the client registration id. A registration without a mapping, or a null map,
 * yields an empty parameter map.
 */
package com.jalvibex.design.security.spring.oauth2.audience;

import java.util.Map;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.oauth2.client.endpoint.AbstractOAuth2AuthorizationGrantRequest;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class DesignAudienceRequestEntityConverter<T extends AbstractOAuth2AuthorizationGrantRequest> implements Converter<T, MultiValueMap<String, String>> {

    protected Map<String, String> registrationIdToAudienceMappings;

    public DesignAudienceRequestEntityConverter(Map<String, String> registrationIdToAudienceMappings) {
        this.registrationIdToAudienceMappings = registrationIdToAudienceMappings;
    }

    @Override
    public MultiValueMap<String, String> convert(T source) {
        MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // Both checks are needed so that a registration absent from the map adds no parameter at
        // all, rather than an "audience" entry with a null value.
        if (registrationIdToAudienceMappings != null && registrationIdToAudienceMappings.containsKey(source.getClientRegistration().getRegistrationId())) {
            // set replaces any earlier value, so the result holds exactly one audience.
            params.set("audience", registrationIdToAudienceMappings.get(source.getClientRegistration().getRegistrationId()));
        }
        return params;
    }
}
