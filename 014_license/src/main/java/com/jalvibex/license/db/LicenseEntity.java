/*
 * Carries one row of the license table: its id, the raw license bytes and the creation time. The
 * two-argument constructor leaves resource null, matching the queries that skip the bytes column.
 * getResource returns the stored array itself.
 */
package com.jalvibex.license.db;

import java.util.Date;

class LicenseEntity {

    private String id;
    private byte[] resource;
    private Date creationTime;

    public LicenseEntity(String id, byte[] resource, Date creationTime) {
        this.id = id;
        this.resource = resource;
        this.creationTime = creationTime;
    }

    public LicenseEntity(String id, Date creationTime) {
        this.id = id;
        this.creationTime = creationTime;
    }

    public String getId() {
        return id;
    }

    public Date getCreationTime() {
        return creationTime;
    }

    public byte[] getResource() {
        return resource;
    }

}
