package com.jalvibex.license.db;

import java.util.UUID;

import org.flowable.common.engine.impl.cfg.IdGenerator;

/**
 * Gives each stored licence row a new random id, so a reload can tell an upload by its id.
 */
public class LicenseEntityIdGenerator implements IdGenerator {

    @Override
    public String getNextId() {
        return UUID.randomUUID().toString();
    }
}
