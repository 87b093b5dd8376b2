/*
 * Extends the batching publisher so that each published batch also feeds a Micrometer multi-gauge
 * named flowable.users.login. The gauge has one row per user, tagged with user and tenant and set
 * to 1. bindTo has to run before the first publish, because publish writes to the gauge field that
 * bindTo creates.
 */
package com.jalvibex.autoconfigure.design.license;

import com.jalvibex.license.LicenseLoginService;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.MultiGauge;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.util.NamedThreadFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadFactory;
import java.util.stream.Collectors;

public class UserLicenseRequestsMetricsPublisher extends UserLicenseRequestsPublisher implements MeterBinder {

    /**
     * A single named thread factory is shared by every instance of this publisher.
     */
    private static final ThreadFactory DEFAULT_THREAD_FACTORY = new NamedThreadFactory("flowable-user-requests-publisher");

    protected MultiGauge multiGauge;

    public UserLicenseRequestsMetricsPublisher(Duration publishInterval, LicenseLoginService licenseLoginService) {
        super(publishInterval, licenseLoginService, DEFAULT_THREAD_FACTORY);
    }

    @Override
    protected void publish(Map<String, Instant> userLogins, String tenantId) {
        // The superclass first stores users not yet recorded today. The gauge rows that follow
        // cover every user in the batch, including users already stored earlier in the day.
        super.publish(userLogins, tenantId);
        List<MultiGauge.Row<?>> rows = userLogins.keySet().stream()
                .map(user -> MultiGauge.Row.of(Tags.of("user", user, "tenantId", tenantId), 1L))
                .collect(Collectors.toCollection(() -> new ArrayList<>(userLogins.size())));
        // With overwrite set to true, register replaces the previous rows. Since publish runs once
        // per tenant, each call replaces the rows written by the call before it.
        multiGauge.register(rows, true);
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        multiGauge =
                MultiGauge.builder("flowable.users.login")
                        .register(registry);
    }

}
