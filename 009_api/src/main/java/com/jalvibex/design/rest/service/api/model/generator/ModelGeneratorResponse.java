/*
 * Collects what one generator run produces: the service, data dictionary and data object JSON
 * models, forms and pages keyed by definition key, and the messages raised along the way. Because
 * it implements GeneratorContext, OpenApiModelGenerator hands the response itself to the service
 * and data dictionary generators, so they can record messages into it while the result is built.
 * BaseGenerator later reads every model held here to stamp generator info.
 */
package com.jalvibex.design.rest.service.api.model.generator;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ModelGeneratorResponse implements GeneratorContext {

    /**
     * Keeps messages in the order addMessage received them.
     */
    protected List<GeneratorMessage> generatorMessages = new LinkedList<>();
    protected ObjectNode service;
    protected ObjectNode dataDictionary;
    protected ObjectNode dataObject;
    /**
     * Hash maps, so forms and pages come back in no fixed order, and adding a second model under
     * the same key replaces the first.
     */
    protected Map<String, ObjectNode> forms = new HashMap<>();
    protected Map<String, ObjectNode> pages = new HashMap<>();

    public ObjectNode getService() {
        return service;
    }

    public void setService(ObjectNode serviceDefinition) {
        this.service = serviceDefinition;
    }

    public ObjectNode getDataDictionary() {
        return dataDictionary;
    }

    public void setDataDictionary(ObjectNode dataDictionary) {
        this.dataDictionary = dataDictionary;
    }

    public List<GeneratorMessage> getGeneratorMessages() {
        return generatorMessages;
    }

    public void setGeneratorMessages(List<GeneratorMessage> generatorMessages) {
        this.generatorMessages = generatorMessages;
    }

    public ObjectNode getDataObject() {
        return dataObject;
    }

    public void setDataObject(ObjectNode dataObject) {
        this.dataObject = dataObject;
    }

    @Override
    public void addMessage(GeneratorMessage message) {
        generatorMessages.add(message);
    }

    public Map<String, ObjectNode> getForms() {
        return forms;
    }

    /**
     * Stores the given map itself, so later addForm calls write into that map.
     */
    public void setForms(Map<String, ObjectNode> forms) {
        this.forms = forms;
    }

    public void addForm(String formDefinitionKey, ObjectNode form) {
        this.forms.put(formDefinitionKey, form);
    }

    public Map<String, ObjectNode> getPages() {
        return pages;
    }

    public void setPages(Map<String, ObjectNode> pages) {
        this.pages = pages;
    }

    public void addPage(String pageDefinitionKey, ObjectNode page) {
        this.pages.put(pageDefinitionKey, page);
    }
}
