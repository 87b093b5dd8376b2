package com.jalvibex.design.engine.api.management;

/**
 * Identity link types used for design entities.
 */
public interface DesignIdentityLinkType {

    /**
     * The admin role.
     */
    String ADMIN = "admin";

    /**
     * The design modeler role.
     */
    String MODELER = "modeler";

    /**
     * The reader role.
     */
    String READER = "reader";

    /**
     * The owner role.
     */
    String OWNER = "owner";

}
