/*
 * Records the first request time of each user per tenant in memory, and at a fixed interval passes
 * them to LicenseLoginService. Each user is stored at most once per tenant per calendar day.
 * logUser fills the shared userRequests map, and afterPropertiesSet starts a single-thread
 * scheduler that runs publishSafely. publishSafely takes the current batch and calls publish once
 * per tenant, and publish filters users through the per-day usersFlushed sets. destroy stops the
 * scheduler.
 */
package com.jalvibex.autoconfigure.design.license;

import com.jalvibex.license.LicenseLoginService;
import com.jalvibex.license.UserLogin;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class UserLicenseRequestsPublisher implements InitializingBean, DisposableBean {

    private static final Duration UPPER_BOUND_INTERVAL = Duration.ofHours(1);
    private static final Duration LOWER_BOUND_INTERVAL = Duration.ofMinutes(1);

    protected ScheduledExecutorService scheduledExecutorService;
    protected LicenseLoginService licenseLoginService;
    protected final Map<String, Map<String, Instant>> userRequests = new ConcurrentHashMap<>();
    protected final Duration publishInterval;
    protected final ThreadFactory threadFactory;

    protected final AtomicReference<LocalDate> usersLastFlushed = new AtomicReference<>();
    protected final Map<String, Set<String>> usersFlushed = new ConcurrentHashMap<>();

    public UserLicenseRequestsPublisher(Duration publishInterval, LicenseLoginService licenseLoginService, ThreadFactory threadFactory) {
        // Both bounds are inclusive: 30 seconds and 61 minutes are rejected, while 1 minute and
        // exactly 1 hour are accepted.
        if (publishInterval.compareTo(UPPER_BOUND_INTERVAL) > 0) {
            throw new FlowableIllegalArgumentException("User Requests Logging filter must have a publish interval lower than or equal to 1h");
        }
        if (publishInterval.compareTo(LOWER_BOUND_INTERVAL) < 0) {
            throw new FlowableIllegalArgumentException("User Requests Logging filter must have a publish interval higher than or equal to 1min");
        }
        this.publishInterval = publishInterval;
        this.licenseLoginService = licenseLoginService;
        this.threadFactory = threadFactory;
    }

    public void logUser(String userId, String tenantId) {
        // The tenantId value cannot be null as it would complicate the publish mechanism with ConcurrentHashMap (null keys not allowed)
        if (StringUtils.isBlank(tenantId)) {
            tenantId = "";
        }
        // Only the first request of a user in the current batch sets its Instant. Later requests
        // leave that time unchanged until the batch is published.
        userRequests.computeIfAbsent(tenantId, k -> new ConcurrentHashMap<>()).computeIfAbsent(userId, k -> Instant.now());
    }

    public void destroy() throws Exception {
        if (scheduledExecutorService != null) {
            // shutdown stops future runs without interrupting a run that is already in progress.
            // Clearing the field lets a later afterPropertiesSet create a new executor.
            scheduledExecutorService.shutdown();
            scheduledExecutorService = null;
        }
    }

    public void afterPropertiesSet() throws Exception {
        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(threadFactory);
        }
        // The first run comes one full interval after start-up. For example, a 5-minute step
        // publishes at 5, 10, 15 minutes and so on.
        scheduledExecutorService.scheduleAtFixedRate(this::publishSafely, publishInterval.toMillis(), publishInterval.toMillis(), TimeUnit.MILLISECONDS);
    }

    protected void publishSafely() {
        // The batch is copied into a plain map and the shared one is cleared, so requests that
        // arrive from now on start the next batch.
        Map<String, Map<String, Instant>> loginsToPublish = new HashMap<>(userRequests);
        userRequests.clear();
        for (Map.Entry<String, Map<String, Instant>> entry : loginsToPublish.entrySet()) {
            String tenantId = entry.getKey();
            Map<String, Instant> userLoginsInTenant = entry.getValue();
            publish(userLoginsInTenant, tenantId);
        }
    }

    protected void publish(Map<String, Instant> userLogins, String tenantId) {
        List<UserLogin> logins = new ArrayList<>();
        LocalDate currentDate = LocalDate.now();
        LocalDate lastFlushed = usersLastFlushed.get();
        // On the first publish, or when the local date has moved on, the per-day sets are reset.
        // Each user is then stored again once on the new day.
        if (lastFlushed == null || currentDate.isAfter(lastFlushed)) {
            usersFlushed.clear();
            usersLastFlushed.set(currentDate);
        }

        // The plain HashSet is only touched from publish, which in this class runs from
        // publishSafely on the single scheduler thread.
        Set<String> usersFlushedInTenant = usersFlushed.computeIfAbsent(tenantId, key -> new HashSet<>());
        for (Map.Entry<String, Instant> entry : userLogins.entrySet()) {
            String userId = entry.getKey();
            // add returns false for a user already stored today in this tenant. For example, a
            // user seen at 09:00 and again at 14:00 is stored once, with the 09:00 time.
            if (usersFlushedInTenant.add(userId)) {
                logins.add(new UserLogin(userId, tenantId, entry.getValue()));
            }
        }
        // A batch made entirely of users already stored today makes no call to the login service.
        if (!logins.isEmpty()) {
            licenseLoginService.storeUserLogins(logins);
        }
    }

}
