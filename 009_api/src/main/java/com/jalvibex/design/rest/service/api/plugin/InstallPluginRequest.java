/*
 * Form-bound holder for a plugin upload: the zip file plus an optional target tenant and a global
 * flag, read by the install endpoint; it also carries the paging fields of its base request.
 */
package com.jalvibex.design.rest.service.api.plugin;

import io.swagger.annotations.ApiModel;

import org.flowable.common.rest.api.PaginateRequest;
import org.springframework.web.multipart.MultipartFile;

@ApiModel(description = "Request that is used for installing plugins")
public class InstallPluginRequest extends PaginateRequest {

    protected MultipartFile file;
    protected String tenantId;
    /**
     * Defaults to false; the install endpoint rejects it together with a non-null tenantId, and
     * requires super admin rights when it is true.
     */
    protected boolean global;

    public MultipartFile getFile() {
        return file;
    }

    public void setFile(MultipartFile file) {
        this.file = file;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }
}
