/*
 * Carries the profile of the signed-in user as a JSON response body: identity fields, allowed
 * features, group memberships, admin type, default workspace, impersonation origin and the
 * applications the user may open. Callers fill it through setters or through add methods that
 * create the backing collection on first use. Jackson serializes it with null fields dropped. Two
 * nested types describe the impersonating user and each available application.
 */
package com.jalvibex.design.rest.service.api.user;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class-level NON_NULL means any field left unset is omitted from the JSON rather than written as
 * null, so a response for a plain user carries no originalAuthentication or adminType keys.
 */
@ApiModel(description = "The response for a current user")
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DesignCurrentUserResponse {

    @ApiModelProperty(value = "The id of the user", required = true, example = "john.doe")
    protected String id;

    @ApiModelProperty(value = "The first name if the user", example = "John")
    protected String firstName;

    @ApiModelProperty(value = "The last name of the user", example = "Doe")
    protected String lastName;

    @ApiModelProperty(value = "The display name of the user", example = "John Doe")
    protected String displayName;

    @ApiModelProperty(value = "The email of the user", example = "no-reply@mail.example")
    protected String email;

    @ApiModelProperty(value = "The allowed features for the current user")
    protected Set<String> allowedFeatures;

    @ApiModelProperty(value = "The member groups for the current user")
    protected Set<String> memberGroups;

    @ApiModelProperty(value = "The type of the admin user, if this user is an admin", allowableValues = "superAdmin,tenantAdmin")
    protected String adminType;

    @ApiModelProperty(value = "The key of the default workspace for the user")
    protected String defaultWorkspace;

    @ApiModelProperty(value = "The original authentication for the current user. Only present if the current user is being impersonated.")
    protected OriginalAuthentication originalAuthentication;

    @ApiModelProperty(value = "The available applications for the current user")
    protected Map<String, Application> availableApplications;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Set<String> getAllowedFeatures() {
        return allowedFeatures;
    }

    /**
     * Creates a HashSet on the first call, so features are kept without duplicates and in no fixed
     * order; adding the same feature twice leaves one entry.
     */
    public void addAllowedFeature(String allowedFeature) {
        if (allowedFeatures == null) {
            allowedFeatures = new HashSet<>();
        }
        this.allowedFeatures.add(allowedFeature);
    }
    
    /**
     * Merges a whole collection into the lazily created set. A null argument makes addAll throw
     * NullPointerException. An empty one still leaves an empty, non-null set, which then appears
     * in the JSON as [].
     */
    public void addAllowedFeatures(Collection<String> allowedFeatures) {
        if (this.allowedFeatures == null) {
            this.allowedFeatures = new HashSet<>();
        }
        this.allowedFeatures.addAll(allowedFeatures);
    }

    /**
     * Stores the given set itself, so later add calls write into that same set when it is
     * non-null.
     */
    public void setAllowedFeatures(Set<String> allowedFeatures) {
        this.allowedFeatures = allowedFeatures;
    }

    /**
     * NON_EMPTY on the getter is stricter than the class rule: an empty set is dropped from the
     * JSON as well as a null one, so a user with no groups shows no memberGroups key.
     */
    @JsonInclude(value = JsonInclude.Include.NON_EMPTY)
    public Set<String> getMemberGroups() {
        return memberGroups;
    }

    public void setMemberGroups(Set<String> memberGroups) {
        this.memberGroups = memberGroups;
    }

    public String getAdminType() {
        return adminType;
    }
    
    public void setAdminType(String adminType) {
        this.adminType = adminType;
    }

    public String getDefaultWorkspace() {
        return defaultWorkspace;
    }

    public void setDefaultWorkspace(String defaultWorkspace) {
        this.defaultWorkspace = defaultWorkspace;
    }

    public OriginalAuthentication getOriginalAuthentication() {
        return originalAuthentication;
    }

    public void setOriginalAuthentication(OriginalAuthentication originalAuthentication) {
        this.originalAuthentication = originalAuthentication;
    }

    public Map<String, Application> getAvailableApplications() {
        return availableApplications;
    }

    /**
     * Keys each application by its id in a LinkedHashMap, so the JSON keeps insertion order.
     * Adding ids x, y and then another x replaces the value for x but leaves x in first place. The
     * application must be non-null, since its id is read directly.
     */
    public void addAvailableApplication(Application application) {
        if (availableApplications == null) {
            availableApplications = new LinkedHashMap<>();
        }
        availableApplications.put(application.getId(), application);
    }

    /**
     * Replaces the whole map, dropping any applications added one by one before.
     */
    public void setAvailableApplications(Map<String, Application> availableApplications) {
        this.availableApplications = availableApplications;
    }

    /**
     * Holds only the id of the impersonating user; while the outer field is null, the class-level
     * NON_NULL rule omits this object from the JSON entirely.
     */
    @ApiModel(description = "The original authentication for a current user.")
    public static class OriginalAuthentication {

        @ApiModelProperty(value = "The id of the user doing the impersonation", required = true)
        protected String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

    }
    
    /**
     * Describes one entry of availableApplications. Its id is read once as the map key by
     * addAvailableApplication, so changing the id after adding does not move the entry.
     */
    @ApiModel(description = "The applications that the user has access to")
    public static class Application {
        
        @ApiModelProperty(value = "The id of the application", required = true)
        protected String id;
        
        @ApiModelProperty(value = "The name of the application", required = true)
        protected String name;
        
        @ApiModelProperty(value = "The type of the application", required = true)
        protected String type;
        
        @ApiModelProperty(value = "The public URL of the application")
        protected String url;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }


}
