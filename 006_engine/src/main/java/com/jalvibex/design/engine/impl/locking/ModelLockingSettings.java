package com.jalvibex.design.engine.impl.locking;

/**
 * Model locking switches: whether locking is on at all, and whether a new model is locked for its
 * creator.
 */
public class ModelLockingSettings {

    protected boolean enabled;
    protected boolean autoLockOnCreate = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAutoLockOnCreate() {
        return autoLockOnCreate;
    }

    public void setAutoLockOnCreate(boolean autoLockOnCreate) {
        this.autoLockOnCreate = autoLockOnCreate;
    }
}
