/*
 * JSON response describing a package's modeling configuration: the language settings plus a nested
 * ExpressionConfiguration holding the function delegates, types and beans usable in expressions.
 * Null fields are left out of the output throughout. The three expression lists are also left out
 * when empty, so a missing key stands for either null or an empty list.
 */
package com.jalvibex.design.rest.service.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.jalvibex.design.engine.api.expression.BeanInfo;
import com.jalvibex.design.engine.api.expression.FunctionDelegateInfo;
import com.jalvibex.design.engine.api.expression.TypeInfo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel(value = "PackageModelingConfiguration", description = "Response for the package modeling configuration")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PackageModelingConfigurationResponse {

    /**
     * The example values feed only the API documentation; the real value is set from the engine's
     * LanguageProvider.
     */
    @ApiModelProperty(value = "The primary language used for modeling", example = "en_us")
    protected String primaryLanguage;

    @ApiModelProperty(value = "The secondary languages used for modeling", example = "fr_fr")
    protected Collection<String> secondaryLanguages;

    @ApiModelProperty(value = "The available scripting languages for modeling", example = "javascript")
    protected Collection<String> scriptingLanguages;

    /**
     * Unlike the language fields, this has no API documentation annotation; when set, it
     * serializes as a nested object.
     */
    protected ExpressionConfiguration expressions;

    public String getPrimaryLanguage() {
        return primaryLanguage;
    }

    public void setPrimaryLanguage(String primaryLanguage) {
        this.primaryLanguage = primaryLanguage;
    }

    public Collection<String> getSecondaryLanguages() {
        return secondaryLanguages;
    }

    public void setSecondaryLanguages(Collection<String> secondaryLanguages) {
        this.secondaryLanguages = secondaryLanguages;
    }

    public Collection<String> getScriptingLanguages() {
        return scriptingLanguages;
    }

    public void setScriptingLanguages(Collection<String> scriptingLanguages) {
        this.scriptingLanguages = scriptingLanguages;
    }

    public ExpressionConfiguration getExpressions() {
        return expressions;
    }

    public void setExpressions(ExpressionConfiguration expressions) {
        this.expressions = expressions;
    }

    /**
     * The class-level NON_NULL is narrowed by NON_EMPTY on each getter, which Jackson applies per
     * property. As a result, an empty collection is dropped just like a null one.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class ExpressionConfiguration {
        protected Collection<FunctionDelegateInfo> functionDelegates;
        protected Collection<TypeInfo> types;
        protected Collection<BeanInfo> beans;

        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Collection<FunctionDelegateInfo> getFunctionDelegates() {
            return functionDelegates;
        }

        public void setFunctionDelegates(Collection<FunctionDelegateInfo> functionDelegates) {
            this.functionDelegates = functionDelegates;
        }

        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Collection<TypeInfo> getTypes() {
            return types;
        }

        public void setTypes(Collection<TypeInfo> types) {
            this.types = types;
        }

        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        public Collection<BeanInfo> getBeans() {
            return beans;
        }

        public void setBeans(Collection<BeanInfo> beans) {
            this.beans = beans;
        }
    }
}
