/*
 * Turns the available-application entries of the design properties into response applications
 * once, at construction, and adds all of them to every current-user response, whatever the
 * principal. Each entry is keyed by its application id. Type and url are required, so a
 * misconfigured entry fails construction, while a blank name falls back to the id. Its order value
 * is 300.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserEnhancer;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserResponse;

import java.security.Principal;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.Ordered;
import org.springframework.util.Assert;

public class DesignPropertiesAvailableApplicationsCurrentUserEnhancer implements DesignCurrentUserEnhancer, Ordered {
    
    public static final int ORDER = 300;

    /**
     * Insertion-ordered map, so applications reach the response in the order the properties map
     * iterates them.
     */
    protected final Map<String, DesignCurrentUserResponse.Application> availableApplications;
    
    public DesignPropertiesAvailableApplicationsCurrentUserEnhancer(FlowableDesignProperties properties) {
        Map<String, FlowableDesignProperties.Application> availableApplications = properties.getAvailableApplication();
        if (availableApplications != null && !availableApplications.isEmpty()) {
            this.availableApplications = new LinkedHashMap<>();
            
            for (Map.Entry<String, FlowableDesignProperties.Application> entry : availableApplications.entrySet()) {
                String applicationId = entry.getKey();
                FlowableDesignProperties.Application propertyApplication = entry.getValue();
                
                DesignCurrentUserResponse.Application application = new DesignCurrentUserResponse.Application();
                application.setId(applicationId);
                // For example, an entry with id "modeler" and no name gets the name "modeler".
                application.setName(StringUtils.defaultIfBlank(propertyApplication.getName(), applicationId));

                // Assert.hasText throws IllegalArgumentException naming the missing key, for
                // example "flowable.design.available-application.modeler.type must be set".
                Assert.hasText(propertyApplication.getType(), 
                        "flowable.design.available-application." + applicationId + ".type must be set");
                application.setType(propertyApplication.getType());

                Assert.hasText(propertyApplication.getUrl(),
                        "flowable.design.available-application." + applicationId + ".url must be set");
                application.setUrl(propertyApplication.getUrl());
                
                this.availableApplications.put(applicationId, application);
            }
        } else {
            // A null or empty configuration yields an empty immutable map, so enhanceCurrentUser
            // adds nothing.
            this.availableApplications = Collections.emptyMap();
        }
    }

    @Override
    public void enhanceCurrentUser(DesignCurrentUserResponse currentUserResponse, Principal principal) {
        availableApplications.values().forEach(currentUserResponse::addAvailableApplication);
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
