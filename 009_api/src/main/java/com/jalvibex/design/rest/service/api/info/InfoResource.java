/*
 * Serves GET /about-info by letting every DesignInfoContributor bean write entries into one map,
 * which is returned as the JSON body. The contributors are collected once, in the constructor, in
 * Spring's declared order. Each request builds a new DesignInfoContributorBuilder and passes it to
 * each contributor in turn, then returns the builder's map. Because all contributors write into
 * that one map, a later contributor can overwrite a key an earlier one set.
 */
package com.jalvibex.design.rest.service.api.info;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class InfoResource {

    private final List<DesignInfoContributor> infoContributors;

    public InfoResource(ObjectProvider<DesignInfoContributor> infoContributors) {
        // orderedStream sorts by @Order or the Ordered interface. The list is fixed when the
        // controller is built, and with no contributor beans the endpoint returns an empty object.
        this.infoContributors = infoContributors
                .orderedStream()
                .collect(Collectors.toList());
    }

    @ApiOperation(value = "Application Info", nickname = "applicationInfo", produces = MediaType.APPLICATION_JSON_VALUE)
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Indicates the request was successful."),
            @ApiResponse(code = 400, message = "Indicates the request was invalid."),
            @ApiResponse(code = 403, message = "Indicates the user does not have the rights to view the application information.") })
    @GetMapping(value = "/about-info", produces = MediaType.APPLICATION_JSON_VALUE)
    public Map<String, Object> info() {
        // A new builder per request, so no state carries over between calls.
        DesignInfoContributorBuilder builder = new DesignInfoContributorBuilder();

        for (DesignInfoContributor contributor : infoContributors) {
            contributor.contribute(builder);
        }

        return builder.content;
    }

    public static class DesignInfoContributorBuilder implements DesignInfoContributor.Builder {

        /**
         * LinkedHashMap keeps insertion order, so the JSON keys come out in the order the
         * contributors wrote them.
         */
        protected final Map<String, Object> content = new LinkedHashMap<>();

        @Override
        public DesignInfoContributor.Builder withDetail(String key, Object value) {
            // A repeated key replaces the value but keeps its first position. If A writes
            // "version"=1 and B later writes "version"=2, the result holds "version"=2 where A put
            // it.
            content.put(key, value);
            return this;
        }

        @Override
        public DesignInfoContributor.Builder withDetails(Map<String, Object> details) {
            // Follows the same overwrite rule for each entry, and a null map throws
            // NullPointerException from putAll.
            content.putAll(details);
            return this;
        }
    }
}
