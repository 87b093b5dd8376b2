/*
 * Receiver that generators are given for reporting GeneratorMessage notes while building models.
 */
package com.jalvibex.design.rest.service.api.model.generator;

public interface GeneratorContext {

    void addMessage(GeneratorMessage message);

}
