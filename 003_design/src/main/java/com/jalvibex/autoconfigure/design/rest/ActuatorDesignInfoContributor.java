/*
 * Bridges Spring Boot Actuator info contributors into the design info. Every actuator contributor
 * writes into one shared Info.Builder, and the resulting details map is then copied into the
 * design builder in one step.
 */
package com.jalvibex.autoconfigure.design.rest;

import com.jalvibex.design.rest.service.api.info.DesignInfoContributor;

import java.util.Collection;

import org.springframework.boot.actuate.info.Info;
import org.springframework.boot.actuate.info.InfoContributor;

public class ActuatorDesignInfoContributor implements DesignInfoContributor {

    protected final Collection<InfoContributor> infoContributors;

    public ActuatorDesignInfoContributor(Collection<InfoContributor> infoContributors) {
        this.infoContributors = infoContributors;
    }

    @Override
    public void contribute(Builder builder) {
        Info.Builder actuatorInfoBuilder = new Info.Builder();
        
        for (InfoContributor infoContributor : infoContributors) {
            infoContributor.contribute(actuatorInfoBuilder);
        }
        
        // Contributors run in collection order, so when two of them write the same key, the later
        // one's value is what ends up in the copied details.
        builder.withDetails(actuatorInfoBuilder.build().getDetails());
    }
}
