/*
 * Groups the options for building models from an OpenAPI spec into one block for the service model
 * and one for the data dictionary. Each block extends BaseModelGeneratorSettings with its generate
 * flag and model key. OpenApiModelGenerator reads both blocks and fills in missing keys, names and
 * type lists on them, so the same instance comes back changed after a run.
 */
package com.jalvibex.design.rest.service.api.model.generator.openapi;

import com.jalvibex.design.rest.service.api.model.generator.BaseModelGeneratorSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public class OpenApiGeneratorSettings {

    /**
     * Both blocks start non-null, with generate false inherited from BaseModelGeneratorSettings,
     * so nothing is built until a caller enables a block.
     */
    protected ServiceModelSettings service = new ServiceModelSettings();
    protected DataDictionaryModelSettings dataDictionary = new DataDictionaryModelSettings();

    public ServiceModelSettings getService() {
        return service;
    }

    public void setService(ServiceModelSettings service) {
        this.service = service;
    }

    public DataDictionaryModelSettings getDataDictionary() {
        return dataDictionary;
    }

    public void setDataDictionary(DataDictionaryModelSettings dataDictionary) {
        this.dataDictionary = dataDictionary;
    }

    public static class DataDictionaryModelSettings extends BaseModelGeneratorSettings {
        protected String modelName;
        /**
         * Defaults to true; when the service model is also generated, OpenApiModelGenerator
         * replaces dataTypesInclude with the types the service uses, discarding any list set here.
         */
        protected boolean onlyUsedTypesInService = true;
        protected List<String> dataTypesInclude = new LinkedList<>();

        public String getModelName() {
            return modelName;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }

        public List<String> getDataTypesInclude() {
            return dataTypesInclude;
        }

        /**
         * Copies the given collection into a new ArrayList, so later changes to the argument are
         * not seen; a null argument makes the ArrayList constructor throw NullPointerException.
         */
        public void setDataTypesInclude(Collection<String> dataTypesInclude) {
            this.dataTypesInclude = new ArrayList<>(dataTypesInclude);
        }

        public boolean isOnlyUsedTypesInService() {
            return onlyUsedTypesInService;
        }

        public void setOnlyUsedTypesInService(boolean onlyUsedTypesInService) {
            this.onlyUsedTypesInService = onlyUsedTypesInService;
        }
    }

    public static class ServiceModelSettings extends BaseModelGeneratorSettings {

        protected String modelName;
        /**
         * Defaults: input/output and example data on; single input parameter, single output
         * parameter and data dictionary type link off.
         */
        protected boolean generateInputAndOutput = true;
        protected boolean generateExampleData = true;
        protected boolean singleInputParameter = false;
        protected boolean singleOutputParameter = false;
        protected boolean dataDictionaryTypeLink = false;
        protected List<String> serviceOperationsInclude = new LinkedList<>();

        public boolean isGenerateInputAndOutput() {
            return generateInputAndOutput;
        }

        public void setGenerateInputAndOutput(boolean generateInputAndOutput) {
            this.generateInputAndOutput = generateInputAndOutput;
        }

        public boolean isGenerateExampleData() {
            return generateExampleData;
        }

        public void setGenerateExampleData(boolean generateExampleData) {
            this.generateExampleData = generateExampleData;
        }

        public boolean isSingleInputParameter() {
            return singleInputParameter;
        }

        public void setSingleInputParameter(boolean singleInputParameter) {
            this.singleInputParameter = singleInputParameter;
        }

        public boolean isSingleOutputParameter() {
            return singleOutputParameter;
        }

        public void setSingleOutputParameter(boolean singleOutputParameter) {
            this.singleOutputParameter = singleOutputParameter;
        }

        public boolean isDataDictionaryTypeLink() {
            return dataDictionaryTypeLink;
        }

        public void setDataDictionaryTypeLink(boolean dataDictionaryTypeLink) {
            this.dataDictionaryTypeLink = dataDictionaryTypeLink;
        }

        public List<String> getServiceOperationsInclude() {
            return serviceOperationsInclude;
        }

        /**
         * Unlike setDataTypesInclude, stores the given list itself rather than a copy.
         */
        public void setServiceOperationsInclude(List<String> serviceOperationsInclude) {
            this.serviceOperationsInclude = serviceOperationsInclude;
        }

        public String getModelName() {
            return modelName;
        }

        public void setModelName(String modelName) {
            this.modelName = modelName;
        }
    }
}
