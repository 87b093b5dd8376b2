/*
 * Holds the input for the Salesforce model generators: how to reach and authenticate against an
 * instance, which SObject and API version to read, which fields to keep, and nested settings for
 * each generated artefact. The connection service reads sObjectName, apiVersion and
 * fieldsToInclude from it, and passes the whole object to SalesforceUtil to get the URL and token.
 */
package com.jalvibex.design.rest.service.api.model.generator.salesforce;

import com.jalvibex.design.rest.service.api.model.generator.BaseModelGeneratorSettings;

import java.util.List;

public class SalesforceGeneratorSettings {

    /**
     * The client name of the Salesforce connected app.
     */
    protected String connectedAppClientName;
    /**
     * The Salesforce base url (incl. protocol) to connect to.
     */
    protected String baseUrl;
    /**
     * The access token to use.
     */
    protected String accessToken;
    /**
     * The name of the SObject to interact with.
     */
    protected String sObjectName;
    /**
     * The API Version to use
     */
    protected String apiVersion = "v59.0";

    /**
     * Each nested settings object starts as a fresh instance, so its getter returns non-null
     * unless a setter was given null.
     */
    protected BaseModelGeneratorSettings dataObject = new BaseModelGeneratorSettings();
    protected BaseModelGeneratorSettings dataDictionary = new BaseModelGeneratorSettings();
    protected BaseModelGeneratorSettings service = new BaseModelGeneratorSettings();
    protected PageGeneratorSettings adminPage = new PageGeneratorSettings();

    protected BaseModelGeneratorSettings form = new BaseModelGeneratorSettings();

    /**
     * Null by default. While it is null or empty, describeSObject keeps every supported field;
     * otherwise it keeps only the fields whose names appear here.
     */
    protected List<String> fieldsToInclude;

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * describeSObject throws when this returns null or an empty string.
     */
    public String getsObjectName() {
        return sObjectName;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setsObjectName(String sObjectName) {
        this.sObjectName = sObjectName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    /**
     * The value goes both into the request path and into the restApiBaseUrl reported with the
     * entity; it defaults to v59.0.
     */
    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public List<String> getFieldsToInclude() {
        return fieldsToInclude;
    }

    public void setFieldsToInclude(List<String> fieldsToInclude) {
        this.fieldsToInclude = fieldsToInclude;
    }

    public PageGeneratorSettings getAdminPage() {
        return adminPage;
    }

    public String getConnectedAppClientName() {
        return connectedAppClientName;
    }

    public void setConnectedAppClientName(String connectedAppClientName) {
        this.connectedAppClientName = connectedAppClientName;
    }

    public void setAdminPage(PageGeneratorSettings adminPage) {
        this.adminPage = adminPage;
    }

    public BaseModelGeneratorSettings getDataObject() {
        return dataObject;
    }

    public void setDataObject(BaseModelGeneratorSettings dataObject) {
        this.dataObject = dataObject;
    }

    public BaseModelGeneratorSettings getDataDictionary() {
        return dataDictionary;
    }

    public void setDataDictionary(BaseModelGeneratorSettings dataDictionary) {
        this.dataDictionary = dataDictionary;
    }

    public BaseModelGeneratorSettings getService() {
        return service;
    }

    public void setService(BaseModelGeneratorSettings service) {
        this.service = service;
    }

    public BaseModelGeneratorSettings getForm() {
        return form;
    }

    public void setForm(BaseModelGeneratorSettings form) {
        this.form = form;
    }
}
