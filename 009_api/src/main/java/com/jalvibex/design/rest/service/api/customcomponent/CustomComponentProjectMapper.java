/*
 * Turns engine custom component project objects into REST response objects, either one at a time
 * or for a whole list. The list form calls the single form for each element. The single form
 * copies fields one to one and turns the date values into Instant values.
 */
package com.jalvibex.design.rest.service.api.customcomponent;

import com.jalvibex.design.engine.api.customcomponent.CustomComponentProject;

import java.util.ArrayList;
import java.util.List;

public class CustomComponentProjectMapper {

    /**
     * Builds a new list in the same order as the input, so an empty input gives an empty list. A
     * null input throws a NullPointerException when the loop starts.
     */
    public List<CustomComponentProjectResponse> map(List<CustomComponentProject> projectList) {
        List<CustomComponentProjectResponse> responseList = new ArrayList<>();
        for (CustomComponentProject project : projectList) {
            responseList.add(map(project));
        }
        return responseList;
    }

    public CustomComponentProjectResponse map(CustomComponentProject project) {
        CustomComponentProjectResponse response = new CustomComponentProjectResponse();
        response.setId(project.getId());
        response.setKey(project.getKey());
        response.setName(project.getName());
        response.setState(project.getState());
        response.setUploadedBundleHash(project.getUploadedBundleHash());
        response.setInstalledBundleHash(project.getInstalledBundleHash());
        response.setAppKey(project.getAppKey());
        response.setWorkspaceKey(project.getWorkspaceKey());
        response.setDescription(project.getDescription());
        // The create date is used without a null check, so every project passed in must have one.
        // The installation date below is optional: without it installedAt stays null and is left
        // out of the JSON.
        response.setCreatedAt(project.getCreateDate().toInstant());
        if (project.getInstallationDate() != null) {
            response.setInstalledAt(project.getInstallationDate().toInstant());
        }
        response.setTenantId(project.getTenantId());
        return response;
    }
}
