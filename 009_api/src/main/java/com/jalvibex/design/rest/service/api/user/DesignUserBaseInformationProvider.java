/*
 * Contract for fetching a user's basic profile by user id.
 */
package com.jalvibex.design.rest.service.api.user;

public interface DesignUserBaseInformationProvider {
    
    UserBaseInformationResponse getUserBaseInformation(String userId);

}
