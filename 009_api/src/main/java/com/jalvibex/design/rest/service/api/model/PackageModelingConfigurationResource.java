/*
 * Serves the modeling configuration of one package: its primary and secondary languages, the
 * available scripting languages, and the function delegates, types and beans usable in
 * expressions. The constructor copies every registered provider of each expression kind into an
 * ordered list once. Each request then resolves the package model, asks every provider for its
 * entries and concatenates the results into the response. Language and scripting data come from
 * the engine configuration and are not looked up per package.
 */
package com.jalvibex.design.rest.service.api.model;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.expression.BeanDefinitionProvider;
import com.jalvibex.design.engine.api.expression.BeanInfo;
import com.jalvibex.design.engine.api.expression.FunctionDelegateDefinitionProvider;
import com.jalvibex.design.engine.api.expression.FunctionDelegateInfo;
import com.jalvibex.design.engine.api.expression.TypeDefinitionProvider;
import com.jalvibex.design.engine.api.expression.TypeInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelService;
import com.jalvibex.design.engine.impl.language.LanguageProvider;
import com.jalvibex.design.rest.service.api.management.WorkspacePermissionService;
import com.jalvibex.design.rest.service.api.management.WorkspaceResourceService;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PackageModelingConfigurationResource extends BaseModelResource {

    /**
     * Source of the language provider and the scripting language provider read on each request.
     */
    protected final DesignEngineConfiguration engineConfiguration;
    /**
     * The three provider lists are fixed at construction, so a provider bean that appears later is
     * not seen.
     */
    protected final Collection<FunctionDelegateDefinitionProvider> functionDelegateDefinitionProviders;
    protected final Collection<TypeDefinitionProvider> typeDefinitionProviders;
    protected final Collection<BeanDefinitionProvider> beanDefinitionProviders;

    public PackageModelingConfigurationResource(WorkspaceResourceService workspaceResourceService,
                                                WorkspacePermissionService workspacePermissionService,
                                                ModelService modelService,
                                                DesignEngineConfiguration engineConfiguration,
                                                ObjectProvider<FunctionDelegateDefinitionProvider> functionDelegateDefinitionProviders,
                                                ObjectProvider<TypeDefinitionProvider> typeDefinitionProviders,
                                                ObjectProvider<BeanDefinitionProvider> beanDefinitionProviders) {
        super(workspaceResourceService, workspacePermissionService, modelService);
        this.engineConfiguration = engineConfiguration;
        // orderedStream sorts the providers by Spring's ordering rules (Ordered, @Order,
        // @Priority), and that order carries through to the lists in the response. With no
        // provider of a kind, the list is empty rather than null, so the matching loop adds
        // nothing.
        this.functionDelegateDefinitionProviders = functionDelegateDefinitionProviders.orderedStream().collect(Collectors.toList());
        this.typeDefinitionProviders = typeDefinitionProviders.orderedStream().collect(Collectors.toList());
        this.beanDefinitionProviders = beanDefinitionProviders.orderedStream().collect(Collectors.toList());
    }

    /**
     * Resolves the package, then fills the response. Unlike the generator endpoints, it uses the
     * returned package model, which every provider receives when producing its entries.
     */
    @ApiOperation(nickname = "getPackageModelingConfiguration", value = "Get Package Modeling Configuration",
            produces = MediaType.APPLICATION_JSON_VALUE,
            tags = { "Packages" })
    @ApiResponses(value = {
            @ApiResponse(code = HttpURLConnection.HTTP_OK, message = "Indicates the request was successful."),
            @ApiResponse(code = HttpURLConnection.HTTP_BAD_REQUEST, message = "Indicates the request was invalid."),
            @ApiResponse(code = HttpURLConnection.HTTP_FORBIDDEN, message = "Indicates the user does not have the rights to the package.")
        })
    @GetMapping(value = "/workspaces/{workspaceKey}/{packageType}s/{packageKey}/modeling-configuration",
            produces = MediaType.APPLICATION_JSON_VALUE
    )
    public PackageModelingConfigurationResponse getPackageModelingConfiguration(
        @ApiParam(name = "workspaceKey", value = "The key of the workspace")
        @PathVariable String workspaceKey,
        @ApiParam(name = "packageType", value = "The type of the package")
        @PathVariable PackageType packageType,
        @ApiParam(name = "packageKey", value = "The key of the package")
        @PathVariable String packageKey) {

        // The string-key overload resolves the workspace as well; the model it returns is the one
        // passed to each provider below.
        Model packageModel = getPackageInWorkspace(workspaceKey, packageType, packageKey, false);

        PackageModelingConfigurationResponse response = new PackageModelingConfigurationResponse();

        LanguageProvider languageProvider = engineConfiguration.getLanguageProvider();
        response.setPrimaryLanguage(languageProvider.getPrimaryLanguageCode());
        // Passed through as returned. Only null is dropped for this field, so an empty collection
        // is still serialized as [].
        response.setSecondaryLanguages(languageProvider.getSecondaryLanguageCodes());

        response.setScriptingLanguages(engineConfiguration.getScriptLanguageProvider().getScriptingLanguages());

        // Entries are appended provider by provider with no deduplication. For example, two
        // providers returning 3 and 2 delegates give 5 entries, with the first provider's three
        // first.
        List<FunctionDelegateInfo> functionDelegates = new ArrayList<>();
        for (FunctionDelegateDefinitionProvider functionDelegateDefinitionProvider : functionDelegateDefinitionProviders) {
            functionDelegates.addAll(functionDelegateDefinitionProvider.getFunctionDelegateInfos(packageModel));
        }

        // Types are concatenated the same way, so a type offered by two providers appears twice.
        List<TypeInfo> types = new ArrayList<>();
        for (TypeDefinitionProvider typeDefinitionProvider : typeDefinitionProviders) {
            types.addAll(typeDefinitionProvider.getTypeInfos(packageModel));
        }

        List<BeanInfo> beans = new ArrayList<>();
        for (BeanDefinitionProvider beanDefinitionProvider : beanDefinitionProviders) {
            beans.addAll(beanDefinitionProvider.getBeanInfos(packageModel));
        }

        // The expression block is always set, even when all three lists are empty. In that case
        // the response class omits the empty lists and an empty expressions object remains.
        PackageModelingConfigurationResponse.ExpressionConfiguration expressionConfiguration = new PackageModelingConfigurationResponse.ExpressionConfiguration();
        expressionConfiguration.setFunctionDelegates(functionDelegates);
        expressionConfiguration.setTypes(types);
        expressionConfiguration.setBeans(beans);
        response.setExpressions(expressionConfiguration);
        return response;
    }
}
