/*
 * Binds the flowable.design.license.* properties, which hold only the step between publications of
 * user logins (five minutes by default).
 */
package com.jalvibex.autoconfigure.design.license;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.convert.DurationUnit;

@ConfigurationProperties(prefix = "flowable.design.license")
public class DesignLicenseProperties {

    /**
     * Time interval between user login publications.
     */
    @DurationUnit(ChronoUnit.MINUTES)
    private Duration userLoginsPublishStep = Duration.ofMinutes(5);

    public Duration getUserLoginsPublishStep() {
        return userLoginsPublishStep;
    }

    /**
     * A bare number is read as minutes, so 10 gives ten minutes. The publisher rejects steps below
     * one minute or above one hour.
     */
    public void setUserLoginsPublishStep(Duration userLoginsPublishStep) {
        this.userLoginsPublishStep = userLoginsPublishStep;
    }
}
