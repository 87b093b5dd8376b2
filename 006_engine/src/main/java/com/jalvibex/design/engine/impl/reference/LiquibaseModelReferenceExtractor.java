/*
 * Remaps the service definition keys listed in a Liquibase changelog property and records each as
 * a service reference. The model's JSON node holds the changelog as text, and the whole text is
 * replaced only when some key maps to a new value.
 */
package com.jalvibex.design.engine.impl.reference;

import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LiquibaseModelReferenceExtractor implements ModelReferenceExtractor {

    /**
     * Captures the value attribute of a serviceDefinitionReferences property element, allowing
     * whitespace around the name and the tag ends.
     */
    public static Pattern LIQUIBASE_SERVICE_DEFINITION_REFERENCES_PATTERN = Pattern.compile("<\\s*property\\s+name=\"serviceDefinitionReferences\"\\s+value=\"(.*)\"\\s*/>", Pattern.MULTILINE);

    @Override
    public void extractReferences(Model model, Context context) {
        // Extract all the service definition keys from the changelog property and replace the mapped ones
        String liquibaseContent = model.getModelJsonNode().asText();
        Matcher matcher = LIQUIBASE_SERVICE_DEFINITION_REFERENCES_PATTERN.matcher(liquibaseContent);
        if (matcher.find()) {
            String[] serviceDefinitionReferences = matcher.group(1).split(",");
            // Case-insensitive ordering sorts the written list and merges keys that differ only in
            // case, so "B,a,b" is written back as "a,B".
            Set<String> updatedServiceDefinitionReferences = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            boolean referenceChanged = false;
            for (String reference : serviceDefinitionReferences) {
                String mappedReference = context.getMappedReference(ModelType.service, reference);
                updatedServiceDefinitionReferences.add(mappedReference);
                if (!Objects.equals(mappedReference, reference)) {
                    referenceChanged = true;
                }
                context.addModelReference(ModelType.service, mappedReference);
            }

            if (referenceChanged) {
                String newReferences = String.join(",", updatedServiceDefinitionReferences);
                // Every matching element is rewritten in one normalized form holding the new
                // comma-joined list.
                String newLiquibaseContent = matcher.replaceAll("<property name=\"serviceDefinitionReferences\" value=\""  + newReferences + "\"/>");
                ((ModelEntity) model).setModelJsonNode(TextNode.valueOf(newLiquibaseContent));
            }
        }
    }
}
