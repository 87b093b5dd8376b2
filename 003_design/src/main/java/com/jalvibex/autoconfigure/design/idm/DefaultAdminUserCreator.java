/*
 * Seeds an "admin" user with the "admin" privilege when the Spring context starts, but only if the
 * identity query service finds no user with that id. The password comes from the user-store
 * properties and must contain text. A failure while saving the user or adding the privilege is
 * logged at warn level and swallowed, so startup carries on when another instance has created the
 * user first.
 */
package com.jalvibex.autoconfigure.design.idm;

import com.jalvibex.autoconfigure.design.properties.FlowableDesignProperties;
import com.jalvibex.design.engine.api.idm.DesignIdentityQueryService;
import com.jalvibex.design.engine.api.idm.DesignIdentityService;
import com.jalvibex.design.engine.api.idm.DesignUser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;
import org.springframework.util.Assert;

public class DefaultAdminUserCreator implements SmartLifecycle {

    protected final DesignIdentityQueryService identityQueryService;
    protected final DesignIdentityService identityService;
    protected final FlowableDesignProperties properties;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public DefaultAdminUserCreator(DesignIdentityQueryService identityQueryService,
            DesignIdentityService identityService, FlowableDesignProperties properties) {
        this.identityQueryService = identityQueryService;
        this.identityService = identityService;
        this.properties = properties;
    }

    @Override
    public void start() {
        // Creation happens only when this lookup yields null; an existing admin keeps its current
        // password and privileges, so changing the configured password later has no effect here.
        DesignUser modelerUser = identityQueryService.createUserQuery().id("admin").singleResult();
        if (modelerUser == null) {

            String password = properties.getUserStore().getPassword();
            // Sits outside the try block, so a null, empty or whitespace-only password makes
            // startup fail with IllegalArgumentException, and only when the admin still has to be
            // created.
            Assert.hasText(password, "flowable.design.user-store.password must be set");

            // There are cases when starting multiple instances concurrently that a user is already created
            // by another instance. We need to ignore that case
            try {
                identityService.createNewUserBuilder("admin")
                        .tenantId("default")
                        .firstName("Admin")
                        .lastName("User")
                        .displayName("Admin")
                        .email("admin@noreply.org")
                        .password(password)
                        .save();
                // Runs only after save returns; if save throws, the privilege is never added in
                // this call.
                identityService.addUserPrivilege("admin", "admin");
            } catch (RuntimeException ex) {
                // This can fail due to the user being created by another instance concurrently.
                // We will log the exception and continue
                logger.warn("Failed to create default admin user. "
                        + "This most likely means that a user was already created by another instance.", ex);
            }

        }
    }

    @Override
    public void stop() {
        // Nothing to do
    }

    @Override
    public boolean isRunning() {
        // Always false, so the context never treats this bean as running; start may run again on a
        // later context start, which is harmless because of the existence check.
        return false;
    }

    @Override
    public int getPhase() {
        return SmartLifecycle.super.getPhase();
    }

}
