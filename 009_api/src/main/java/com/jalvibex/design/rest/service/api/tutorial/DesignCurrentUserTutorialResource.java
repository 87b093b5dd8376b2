/*
 * Proxies the signed-in user's tutorial operations to the remote tutorial server. Every handler
 * takes the tenant and user ids from the current security scope rather than from the request and
 * builds a tenants/{tenantId}/users/{userId}/tutorials path. The calls then go through the GET,
 * POST or PUT helpers of AbstractTutorialResource.
 */
package com.jalvibex.design.rest.service.api.tutorial;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.license.LicenseCheckService;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DesignCurrentUserTutorialResource extends AbstractTutorialResource {

    public DesignCurrentUserTutorialResource(DesignEngineConfiguration configuration, ObjectMapper objectMapper,
        LicenseCheckService licenseCheckService) {
        super(configuration, objectMapper, licenseCheckService);
    }

    @GetMapping(value = "/current-user/tutorials", produces = "application/json")
    public JsonNode queryCurrentUserTutorials(HttpServletRequest request) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();

        return executeGet("tenants/"+ securityScope.getTenantId() + "/users/" + securityScope.getUserId() + "/tutorials?" + request.getQueryString());
    }

    @GetMapping(value = "/current-user/tutorials/{tutorialKey}", produces = "application/json")
    public JsonNode getCurrentUserTutorial(@PathVariable String tutorialKey) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();

        return executeGet("tenants/"+ securityScope.getTenantId() + "/users/" + securityScope.getUserId() + "/tutorials/" + tutorialKey);
    }

    @PostMapping(value = "/current-user/tutorials/{tutorialKey}", produces = "application/json")
    @ResponseStatus(HttpStatus.CREATED)
    public JsonNode startTutorial(@PathVariable String tutorialKey) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();

        return executePost("tenants/"+ securityScope.getTenantId() + "/users/" + securityScope.getUserId() + "/tutorials/" + tutorialKey, null);
    }

    @PutMapping(value = "/current-user/tutorials/{tutorialKey}", produces = "application/json")
    public JsonNode updateTutorial(@PathVariable String tutorialKey, @RequestBody JsonNode request) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();

        return executePut("tenants/"+ securityScope.getTenantId() + "/users/" + securityScope.getUserId() + "/tutorials/" + tutorialKey, request);
    }

    /**
     * This handler reuses the list handler's method name; the two routes are told apart by their
     * mappings, this one carrying a tutorialKey path segment.
     */
    @GetMapping(value = "/current-user/tutorials/{tutorialKey}/rules", produces = "application/json")
    public JsonNode queryCurrentUserTutorials(@PathVariable String tutorialKey) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();

        return executeGet("tenants/"+ securityScope.getTenantId() + "/users/" + securityScope.getUserId() + "/tutorials/" + tutorialKey + "/rules");
    }

    /**
     * The rule update is forwarded as a POST with the given body, so it goes out with a JSON
     * Content-Type; tutorialKey and ruleKey are inserted unencoded.
     */
    @PostMapping(value = "/current-user/tutorials/{tutorialKey}/rules/{ruleKey}", produces = "application/json")
    public JsonNode updateCurrentUserTutorialRule(@PathVariable String tutorialKey, @PathVariable String ruleKey, @RequestBody JsonNode body) {
        DesignSecurityScope securityScope = DesignSecurityUtils.getCurrentUserSecurityScope();

        return executePost("tenants/"+ securityScope.getTenantId() + "/users/" + securityScope.getUserId() + "/tutorials/" + tutorialKey + "/rules/" + ruleKey, body);
    }
}
