/*
 * Converts an uploaded DMN XML file into one or more editor models in the import context.
 * importModel parses the bytes and picks a path based on whether the file has decision services.
 * With none, the first decision becomes a single decision table model. With one or more, the first
 * decision service becomes the main model, and each decision with an expression not yet in the
 * context gets its own decision table model. Template, shared-workspace, app settings and tags are
 * then read from the definitions element and applied only to the main model that was returned.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.dmn.editor.json.converter.DmnJsonConverter;
import com.jalvibex.palette.model.PaletteModel;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.dmn.model.Decision;
import org.flowable.dmn.model.DecisionService;
import org.flowable.dmn.model.DmnDefinition;
import org.flowable.dmn.model.DmnExtensionElement;
import org.flowable.dmn.xml.converter.DmnXMLConverter;

public class DmnModelImporter extends PaletteBasedModelImporter {

    private final static List<String> SUPPORTED_DMN_EXTENSIONS = List.of(".dmn", ".dmn.xml");

    protected DmnJsonConverter jsonConverter = new DmnJsonConverter();
    protected DmnXMLConverter xmlConverter = new DmnXMLConverter();

    protected DmnModelImporter(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public boolean canImportModel(String filename) {
        return SUPPORTED_DMN_EXTENSIONS.stream().anyMatch(filename::endsWith);
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        // Both the dmn and decisionService types accept this file, and either type widens the
        // match to any ".xml" name.
        return (modelType == ModelType.dmn || modelType == ModelType.decisionService) && (canImportModel(filename) || filename.endsWith(".xml"));
    }

    @Override
    public void importModel(String filename, Context context) {
        byte[] content = context.getContent().asByteArray();
        // The content is buffered once so the supplier can return a new stream each time.
        DmnDefinition dmnDefinition = xmlConverter.convertToDmnModel(() -> new ByteArrayInputStream(content), false, true);

        ImportModel model;
        // With no decision services, only the first decision is imported as a decision table
        if (dmnDefinition.getDecisionServices().isEmpty()) {
            model = importDecisionTable(filename, dmnDefinition, context);
        } else {
            model = importDecisionService(filename, dmnDefinition, context);
        }

        // These attributes are read with getAttributeValue on the definitions object itself, and
        // they reach only the main model, not the decision models created inside
        // importDecisionService.
        String template = dmnDefinition.getAttributeValue("http://flowable.org/design", "template");
        if (Boolean.parseBoolean(template)) {
            model.useAsModelTemplate();
        }

        String sharedWorkspace = dmnDefinition.getAttributeValue("http://flowable.org/design", "shared-workspace");
        if (Boolean.parseBoolean(sharedWorkspace)) {
            model.fromSharedWorkspace();
            // An app key and name are applied only when shared-workspace is "true" and the app key
            // is not empty.
            String appKey = dmnDefinition.getAttributeValue("http://flowable.org/design", "app-key");
            if (StringUtils.isNotEmpty(appKey)) {
                model.setAppKey(appKey);
                model.setAppName(dmnDefinition.getAttributeValue("http://flowable.org/design", "app-name"));
            }
        }

        for (DmnExtensionElement tagElement : dmnDefinition.getExtensionElements().getOrDefault("tag", Collections.emptyList())) {
            model.addTag(tagElement.getElementText());
        }
    }

    /**
     * Needs no DI or palette, and only decision 0 is imported. The name falls back from the
     * definitions name to the decision name to the key. A blank value of only whitespace counts as
     * missing, so a definitions name of " " gives way to the decision name.
     */
    protected ImportModel importDecisionTable(String filename, DmnDefinition dmnDefinition, Context context) {
        if (dmnDefinition.getDecisions().isEmpty()) {
            throw new FlowableIllegalArgumentException("No decisions found in " + filename);
        } else {
            Decision decision = dmnDefinition.getDecisions().get(0);
            String modelKey = decision.getId();
            ImportModel model = context.getOrCreateImportModel(modelKey, ModelType.dmn);
            String modelName = StringUtils.defaultIfBlank(dmnDefinition.getName(), decision.getName());
            model.setName(StringUtils.defaultIfBlank(modelName, modelKey));
            model.setDescription(StringUtils.defaultIfBlank(dmnDefinition.getDescription(), decision.getDescription()));
            // The whole definition goes to the converter, not just the chosen decision.
            ObjectNode node = jsonConverter.convertToDecisionTableJson(dmnDefinition);
            model.setContent(node);
            return model;
        }
    }

    /**
     * Unlike the decision table path, this path requires diagram interchange and resolves a
     * palette, which is read only from the definitions element.
     */
    protected ImportModel importDecisionService(String filename, DmnDefinition dmnDefinition, Context context) {

        if (dmnDefinition.getLocationMap().isEmpty()) {
            throw new FlowableIllegalArgumentException("No DMN DI for import in " + filename);
        }

        // Only the first decision service in iteration order is imported; any others are only
        // reflected through the full-definition JSON conversion below.
        DecisionService decisionService = dmnDefinition.getDecisionServices().iterator().next();
        String modelKey = decisionService.getId();
        ImportModel model = context.getOrCreateImportModel(modelKey, ModelType.decisionService);
        model.setName(StringUtils.defaultIfEmpty(decisionService.getName(), modelKey));
        // The service description is preferred; the definitions description is used when it is
        // blank.
        model.setDescription(StringUtils.defaultIfBlank(decisionService.getDescription(), dmnDefinition.getDescription()));

        String paletteDefinitionKey = dmnDefinition.getAttributeValue("http://flowable.org/design", "palette");
        PaletteModel paletteModel = this.getPaletteModel(paletteDefinitionKey, ModelType.decisionService, modelKey, context);
        model.setPaletteDefinitionKey(paletteModel.getId());

        ObjectNode serviceNode = jsonConverter.convertToDecisionServiceJson(dmnDefinition, createConversionContext(paletteModel, context));
        model.setContent(serviceNode);

        // Decisions with an expression that are not imported yet become separate decision table models
        for (Decision decision : dmnDefinition.getDecisions()) {
            // The key and name come from the converter rather than the decision's raw fields, so
            // they match what the service JSON refers to.
            String decisionKey = jsonConverter.getDecisionKey(decision);
            // A decision key already present as a dmn model in the context, for example from an
            // earlier file in the same package, is left untouched.
            if (!context.hasImportModel(decisionKey, ModelType.dmn)) {
                String decisionName = jsonConverter.getDecisionName(decision);
                String decisionDescription = decision.getDescription();
                // Decisions without an expression produce no separate model and are skipped
                // silently.
                if (decision.getExpression() != null) {
                    // The content id is the decision key prefixed with "definition_", so key
                    // "approve" yields "definition_approve".
                    ObjectNode decisionNode = jsonConverter.convertToDecisionTableDecisionJson(decision, "definition_" + decisionKey, decisionName, decisionDescription);

                    ImportModel decisionModel = context.getOrCreateImportModel(decisionKey, ModelType.dmn);
                    decisionModel.setName(decisionName);
                    decisionModel.setDescription(decisionDescription);
                    decisionModel.setContent(decisionNode);
                }
            }
        }

        return model;
    }
}
