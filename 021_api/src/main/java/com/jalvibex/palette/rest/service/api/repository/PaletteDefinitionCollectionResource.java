/*
 * Serves the palette definition listing endpoint by turning request parameters into a
 * PaletteDefinitionQuery and mapping the results to PaletteDefinitionResponse objects.
 * createPaletteDefinitionQuery applies the filters, the optional interceptor may adjust the query,
 * and then the caller's tenant picks the path. For the "default" tenant the query is paged and
 * sorted through PaginateListUtil. For any other tenant, one page of the tenant's own definitions
 * is merged with every matching default-tenant definition whose key the page lacks, and the merged
 * list is sorted by name and returned in full.
 */
package com.jalvibex.palette.rest.service.api.repository;

import com.jalvibex.design.engine.impl.repository.PaletteDefinitionQueryProperty;
import com.jalvibex.design.security.api.DesignSecurityScope;
import com.jalvibex.design.security.spring.DesignSecurityUtils;
import com.jalvibex.palette.api.PaletteRepositoryService;
import com.jalvibex.palette.api.repository.PaletteDefinition;
import com.jalvibex.palette.api.repository.PaletteDefinitionQuery;
import com.jalvibex.palette.rest.service.api.PaletteRestApiInterceptor;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.Authorization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.flowable.common.engine.api.query.QueryProperty;
import org.flowable.common.rest.api.DataResponse;
import org.flowable.common.rest.api.PaginateListUtil;
import org.flowable.common.rest.api.RequestUtil;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for managing {@link PaletteDefinition}.
 * 
 */

@RestController
@Api(tags = { "Palette Definitions" }, authorizations = { @Authorization(value = "basicAuth") })
public class PaletteDefinitionCollectionResource {

    // Maps the public sort parameter names to query properties. Only these six names can be sorted
    // on in the default-tenant path, and "name" is the fallback sort there.
    private static final Map<String, QueryProperty> allowedSortProperties = new HashMap<>();


    // Both dependencies are set once in the constructor and shared by all requests.
    protected final PaletteRepositoryService paletteRepositoryService;
    // Null when no interceptor bean exists, because the constructor uses getIfAvailable; every use
    // checks for null first.
    protected final PaletteRestApiInterceptor restApiInterceptor;

    static {
        allowedSortProperties.put("id", PaletteDefinitionQueryProperty.PALETTE_DEFINITION_ID);
        allowedSortProperties.put("key", PaletteDefinitionQueryProperty.PALETTE_DEFINITION_KEY);
        allowedSortProperties.put("version", PaletteDefinitionQueryProperty.PALETTE_DEFINITION_VERSION);
        allowedSortProperties.put("name", PaletteDefinitionQueryProperty.PALETTE_DEFINITION_NAME);
        allowedSortProperties.put("deploymentId", PaletteDefinitionQueryProperty.PALETTE_DEFINITION_DEPLOYMENT_ID);
        allowedSortProperties.put("tenantId", PaletteDefinitionQueryProperty.PALETTE_DEFINITION_TENANT_ID);
    }

    // The interceptor is resolved once here rather than per request, so a bean added later is not
    // picked up.
    public PaletteDefinitionCollectionResource(PaletteRepositoryService paletteRepositoryService, ObjectProvider<PaletteRestApiInterceptor> restApiInterceptor) {
        this.paletteRepositoryService = paletteRepositoryService;
        this.restApiInterceptor = restApiInterceptor.getIfAvailable();
    }

    @ApiOperation(value = "Query palette definitions", nickname = "queryPaletteDefinitions", tags = { "Palette Definitions" })
    @ApiImplicitParams({
            @ApiImplicitParam(name = "id", dataType = "string", value = "Only return palette definitions with the given id.", paramType = "query"),
            @ApiImplicitParam(name = "ids", dataType = "string", value = "Only return palette definitions with the given ids.", paramType = "query"),
            @ApiImplicitParam(name = "name", dataType = "string", value = "Only return palette definitions with the given name.", paramType = "query"),
            @ApiImplicitParam(name = "nameLike", dataType = "string", value = "Only return palette definitions with a name like the given name.", paramType = "query"),
            @ApiImplicitParam(name = "deploymentId", dataType = "string", value = "Only return palette definitions with the given deployment id.", paramType = "query"),
            @ApiImplicitParam(name = "deploymentIds", dataType = "string", value = "Only return palette definitions with the given deployment ids.", paramType = "query"),
            @ApiImplicitParam(name = "key", dataType = "string", value = "Only return palette definitions with the given key.", paramType = "query"),
            @ApiImplicitParam(name = "keyLike", dataType = "string", value = "Only return palette definitions with a key like the given key.", paramType = "query"),
            @ApiImplicitParam(name = "scopeType", dataType = "string", value = "Only return palette definitions with the given scope type.", paramType = "query"),
            @ApiImplicitParam(name = "version", dataType = "integer", value = "Only return palette definitions with the given version.", paramType = "query"),
            @ApiImplicitParam(name = "latest", dataType = "boolean", value = "Only return palette definitions with the latest version.", paramType = "query"),
            @ApiImplicitParam(name = "tenantId", dataType = "string", value = "Only return palette definitions with the given tenant id.", paramType = "query"),
            @ApiImplicitParam(name = "sort", dataType = "string", value = "Property to sort on, to be used together with the order.", allowableValues = "id,key,version,name,deploymentId,tenantId", paramType = "query")
    })
    @GetMapping(value = "/palette-repository/palette-definitions", produces = "application/json")
    public DataResponse<PaletteDefinitionResponse> queryPaletteDefinitions(@ApiParam(hidden = true) @RequestParam Map<String, String> allRequestParams) {

        // Tenant filtering is applied by the caller rather than inside
        // createPaletteDefinitionQuery, so the default-tenant query built below from the same
        // parameters gets "default" as its tenant instead of the requested tenantId.
        PaletteDefinitionQuery paletteQuery = createPaletteDefinitionQuery(allRequestParams);

        if (allRequestParams.containsKey("tenantId")) {
            paletteQuery.tenantId(allRequestParams.get("tenantId"));
        }
        
        // Only this query goes through the interceptor; the default-tenant query built further
        // down is never passed to it.
        if (restApiInterceptor != null) {
            restApiInterceptor.accessPaletteDefinitionInfoWithQuery(paletteQuery);
        }

        // Get the current tenant id
        DesignSecurityScope currentUserSecurityScope = DesignSecurityUtils.getCurrentUserSecurityScope();
        // Objects.equals also sends a null tenant id to the merge path below rather than failing.
        if (Objects.equals(currentUserSecurityScope.getTenantId(), "default")) {
            // This is the default tenant so the regular list can be used
            return PaginateListUtil.paginateList(allRequestParams, paletteQuery, "name", allowedSortProperties, this::createResponseList);
        }

        // Combine the palette definitions of the tenant with those of the default tenant whose key the tenant does not have
        int pageStart = RequestUtil.getInteger(allRequestParams, "start", 0);
        // Start and size are used as the offset and maximum count of the tenant's own page; for
        // example start=20 and size=10 fetch at most rows 20 to 29.
        int pageSize = RequestUtil.getInteger(allRequestParams, "size", 10);
        // Only the tenant's rows are paged; the default-tenant rows below are fetched without a
        // limit.
        List<PaletteDefinition> paletteDefinitions = paletteQuery.listPage(pageStart, pageSize);
        Map<String, PaletteDefinition> keyToPaletteDefinition = new HashMap<>();
        // Keys are unique in the map, so if the page holds two definitions with the same key, such
        // as two versions when latest is not requested, the one that comes later in the page wins.
        paletteDefinitions.forEach(palette -> keyToPaletteDefinition.put(palette.getKey(), palette));

        // Forward the palette definitions from the default tenant
        PaletteDefinitionQuery defaultTenantPaletteDefinitionQuery = createPaletteDefinitionQuery(allRequestParams);
        // This replaces any tenantId from the request, so default definitions are looked up
        // whatever tenant was asked for.
        defaultTenantPaletteDefinitionQuery.tenantId("default");
        List<PaletteDefinition> defaultPaletteDefinitions = defaultTenantPaletteDefinitionQuery.list();
        for (PaletteDefinition defaultPaletteDefinition : defaultPaletteDefinitions) {

            // Tenant definitions take precedence: with tenant keys {a, b} and default keys {b, c}
            // the result holds tenant a, tenant b and default c.
            if (!keyToPaletteDefinition.containsKey(defaultPaletteDefinition.getKey())) {
                keyToPaletteDefinition.put(defaultPaletteDefinition.getKey(), defaultPaletteDefinition);
            }
        }

        // HashMap iteration order is arbitrary, so the sort on the next line is what fixes the
        // output order.
        List<PaletteDefinition> resultPaletteDefinitions = new ArrayList<>(keyToPaletteDefinition.values());
        // Sort and order are always name ascending here; any sort or order parameter in the
        // request is ignored on this path.
        resultPaletteDefinitions.sort(Comparator.comparing(PaletteDefinition::getName));

        DataResponse<PaletteDefinitionResponse> response = new DataResponse<>();
        response.setStart(pageStart);
        response.setSort("name");
        response.setOrder("asc");
        // Total and size both equal the merged count; for example 3 tenant hits and 5 default hits
        // sharing one key give 7 for each.
        response.setTotal(resultPaletteDefinitions.size());
        response.setSize(resultPaletteDefinitions.size());
        response.setData(createResponseList(resultPaletteDefinitions));
        return response;
    }

    // Builds a query with every filter except tenant; each filter is applied only when its
    // parameter is present, so an absent parameter leaves that filter off entirely.
    protected PaletteDefinitionQuery createPaletteDefinitionQuery(Map<String, String> allRequestParams) {
        PaletteDefinitionQuery paletteQuery = paletteRepositoryService.createPaletteDefinitionQuery();

        if (allRequestParams.containsKey("id")) {
            paletteQuery.id(allRequestParams.get("id"));
        }

        if (allRequestParams.containsKey("ids")) {
            // A list such as "a,b,a" becomes the ordered set {a, b}: duplicates are dropped and
            // the first-seen order is kept.
            paletteQuery.ids(new LinkedHashSet<>(Arrays.asList(allRequestParams.get("ids").split(","))));
        }

        if (allRequestParams.containsKey("name")) {
            paletteQuery.name(allRequestParams.get("name"));
        }

        if (allRequestParams.containsKey("nameLike")) {
            paletteQuery.nameLike(allRequestParams.get("nameLike"));
        }

        if (allRequestParams.containsKey("deploymentId")) {
            paletteQuery.deploymentId(allRequestParams.get("deploymentId"));
        }

        if (allRequestParams.containsKey("deploymentIds")) {
            paletteQuery.deploymentIds(new LinkedHashSet<>(Arrays.asList(allRequestParams.get("deploymentIds").split(","))));
        }

        if (allRequestParams.containsKey("key")) {
            paletteQuery.key(allRequestParams.get("key"));
        }

        if (allRequestParams.containsKey("keyLike")) {
            paletteQuery.keyLike(allRequestParams.get("keyLike"));
        }

        if (allRequestParams.containsKey("scopeType")) {
            paletteQuery.scopeType(allRequestParams.get("scopeType"));
        }

        if (allRequestParams.containsKey("version")) {
            // Integer.valueOf throws NumberFormatException for a non-numeric value such as "v2",
            // which aborts the request.
            paletteQuery.version(Integer.valueOf(allRequestParams.get("version")));
        }

        // Boolean.valueOf yields true only for "true" in any letter case; any other value, "1"
        // included, adds no filter.
        if (allRequestParams.containsKey("latest")) {
            Boolean latest = Boolean.valueOf(allRequestParams.get("latest"));
            if (latest) {
                paletteQuery.latestVersion();
            }
        }

        return paletteQuery;
    }

    // Converts each definition into a response object one by one, keeping the input order; the
    // list is presized to the input size.
    protected List<PaletteDefinitionResponse> createResponseList(List<PaletteDefinition> paletteList) {
        List<PaletteDefinitionResponse> responseList = new ArrayList<>(paletteList.size());
        for (PaletteDefinition palette : paletteList) {
            responseList.add(new PaletteDefinitionResponse(palette));
        }
        return responseList;
    }
}
