/*
 * Filters stored client registrations by any of their fields, including the secret.
 */
package com.jalvibex.design.engine.api.management;

import org.flowable.common.engine.api.query.Query;

/**
 * Filters chain and return the query; the inherited Flowable Query methods run it (list,
 * singleResult, count) and set direction (asc, desc).
 */
public interface DesignClientRegistrationInfoQuery extends Query<DesignClientRegistrationInfoQuery, DesignClientRegistrationInfo> {

    DesignClientRegistrationInfoQuery id(String id);

    DesignClientRegistrationInfoQuery registrationKey(String registrationKey);

    DesignClientRegistrationInfoQuery clientId(String clientId);

    DesignClientRegistrationInfoQuery clientSecret(String clientSecret);

    DesignClientRegistrationInfoQuery clientName(String clientName);

    DesignClientRegistrationInfoQuery clientAuthenticationMethod(String clientAuthenticationMethod);

    DesignClientRegistrationInfoQuery scopes(String scopes);

    DesignClientRegistrationInfoQuery issuerUri(String issuerUri);

    DesignClientRegistrationInfoQuery tokenUri(String tokenUri);

    DesignClientRegistrationInfoQuery tenantId(String tenantId);

    /**
     * Only client id and client name are offered as sort keys.
     */
    DesignClientRegistrationInfoQuery orderByClientId();

    DesignClientRegistrationInfoQuery orderByClientName();
}
