/*
 * Carries the body of a create-access-token call and only holds values. DesignCurrentUserResource
 * rejects an empty name and any request that sets both validFor and validUntil. It passes
 * whichever of the two is set to the token builder.
 */
package com.jalvibex.design.rest.service.api.user;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.Duration;
import java.time.Instant;

@ApiModel(description = "Request for creating an access token for a user")
public class CreateAccessTokenRequest {

    @ApiModelProperty(value = "The name of the token", required = true)
    protected String name;

    @ApiModelProperty("The description of the token")
    protected String description;

    /**
     * Given as an ISO 8601 duration such as PT24H for 24 hours; when both this and validUntil are
     * null, the builder receives neither.
     */
    @ApiModelProperty(value = "A positive ISO 8601 duration for which the token should be valid for. Mutually exclusive with validFor", dataType = "string")
    protected Duration validFor;

    @ApiModelProperty(value = "The ISO 8601 date until the token should be valid. Mutually exclusive with validFor", dataType = "string")
    protected Instant validUntil;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Duration getValidFor() {
        return validFor;
    }

    public void setValidFor(Duration validFor) {
        this.validFor = validFor;
    }

    public Instant getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Instant validUntil) {
        this.validUntil = validUntil;
    }
}
