package com.jalvibex.microsoft.graph.api;

/**
 * The access token provider can be set to provide the access token to be used whenever some operation
 * towards Microsoft Graph API is being made.
 *
 */
public interface GraphAccessTokenProvider {

    /**
     * Returns the access token to be used in requests to Microsoft Graph API
     */
    public String getAccessToken();

}
