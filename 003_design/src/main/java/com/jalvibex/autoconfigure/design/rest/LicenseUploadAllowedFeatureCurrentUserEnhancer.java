/*
 * Adds the licenseUpload allowed feature to the current-user response only when the principal's
 * security scope has super-admin rights, and otherwise leaves the response unchanged. It
 * implements Ordered with value 10, so it sorts after enhancers with a lower order value and
 * before those with a higher one.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.jalvibex.design.rest.service.api.user.DesignCurrentUserEnhancer;
import com.jalvibex.design.rest.service.api.user.DesignCurrentUserResponse;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;

import java.security.Principal;

import org.springframework.core.Ordered;

public class LicenseUploadAllowedFeatureCurrentUserEnhancer implements DesignCurrentUserEnhancer, Ordered {

    public static final int ORDER = 10;

    @Override
    public void enhanceCurrentUser(DesignCurrentUserResponse currentUserResponse, Principal principal) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getSecurityScope(principal);
        if (securityScope.hasSuperAdminRights()) {
            currentUserResponse.addAllowedFeature("licenseUpload");
        }
    }

    @Override
    public int getOrder() {
        return ORDER;
    }
}
