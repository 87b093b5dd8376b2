/*
 * Stamps each generated JSON model with a "generatorInfo" object describing how it was produced.
 * addGeneratorInfoToAllGeneratedModels walks the data dictionary, data object and service models
 * of a ModelGeneratorResponse, plus every value in its form and page maps, and hands each one to
 * addGeneratorInfo. That method finds or creates the model's generatorInfo child through
 * getGeneratorInfoNode. It then writes the timestamp and whichever of name, specification version
 * and source URL are non-null. GeneratorInfo carries those values and captures its timestamp when
 * it is constructed.
 */
package com.jalvibex.design.rest.service.api.model.generator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

import org.flowable.common.engine.api.FlowableException;

public class BaseGenerator {

    /**
     * Null form or page maps are skipped here, and null single models or a null info are skipped
     * inside addGeneratorInfo; models itself must not be null.
     */
    protected void addGeneratorInfoToAllGeneratedModels(GeneratorInfo info, ModelGeneratorResponse models) {
        addGeneratorInfo(models.getDataDictionary(), info);
        addGeneratorInfo(models.getDataObject(), info);
        addGeneratorInfo(models.getService(), info);
        if (models.getForms() != null) {
            models.getForms().values().forEach(m -> addGeneratorInfo(m, info));
        }
        if (models.getPages() != null) {
            models.getPages().values().forEach(m -> addGeneratorInfo(m, info));
        }
    }

    protected void addGeneratorInfo(ObjectNode model, GeneratorInfo info) {
        if (model == null || info == null) {
            return;
        }
        ObjectNode generatorInfoNode = getGeneratorInfoNode(model);
        // The timestamp is always written, as the ISO-8601 text from Instant.toString, replacing
        // any earlier value.
        generatorInfoNode.put("generationTimestamp", info.getGenerationTimestamp().toString());
        // Null fields are left out rather than written as JSON null, so a key already present from
        // an earlier stamp keeps its old value.
        if (info.getGeneratorName() != null) {
            generatorInfoNode.put("generatorName", info.getGeneratorName());
        }
        if (info.getSpecificationVersion() != null) {
            generatorInfoNode.put("specificationVersion", info.getSpecificationVersion());
        }
        if (info.getSourceUrl() != null) {
            generatorInfoNode.put("sourceUrl", info.getSourceUrl());
        }
    }

    /**
     * path gives a missing node only when the key is absent; an existing generatorInfo that is not
     * an object, including an explicit JSON null, goes to toObjectNode and fails there.
     */
    protected ObjectNode getGeneratorInfoNode(ObjectNode modelNode) {
        if (modelNode.path("generatorInfo").isMissingNode()) {
            return modelNode.putObject("generatorInfo");
        } else {
            return toObjectNode(modelNode.path("generatorInfo"));
        }
    }

    protected ObjectNode toObjectNode(JsonNode node) {
        if (node instanceof ObjectNode) {
            return (ObjectNode) node;
        }

        throw new FlowableException("Expected " + node + " to be an ObjectNode");
    }

    public static class GeneratorInfo {

        protected String generatorName;
        protected String specificationVersion;
        protected String sourceUrl;
        /**
         * Initialised on construction, so both constructors record the creation instant unless
         * setGenerationTimestamp replaces it.
         */
        protected Instant generationTimestamp = Instant.now();

        public GeneratorInfo(String generatorName, String specificationVersion, String sourceUrl) {
            this.generatorName = generatorName;
            this.specificationVersion = specificationVersion;
            this.sourceUrl = sourceUrl;
        }

        public GeneratorInfo() {
        }

        public String getGeneratorName() {
            return generatorName;
        }

        public void setGeneratorName(String generatorName) {
            this.generatorName = generatorName;
        }

        public String getSpecificationVersion() {
            return specificationVersion;
        }

        public void setSpecificationVersion(String specificationVersion) {
            this.specificationVersion = specificationVersion;
        }

        public String getSourceUrl() {
            return sourceUrl;
        }

        public void setSourceUrl(String sourceUrl) {
            this.sourceUrl = sourceUrl;
        }

        public Instant getGenerationTimestamp() {
            return generationTimestamp;
        }

        public void setGenerationTimestamp(Instant generationTimestamp) {
            this.generationTimestamp = generationTimestamp;
        }
    }
}
