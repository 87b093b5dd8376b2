/*
 * Converts a DMN design model's editor JSON into DMN XML and stores the XML as an export asset
 * named after the model key. exportModelAssets goes through getModelBytes to getDmnDefinition.
 * That method copies the JSON, sets the key, converts the copy, and adds tags, the design
 * namespace and definition attributes. An optional interceptor may then swap the result. Only
 * models whose type is not ModelType.dmn get a palette; plain dmn models convert without one.
 * Missing model JSON yields null and no asset.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.dmn.editor.json.converter.DmnJsonConverter;
import com.jalvibex.dmn.editor.json.converter.DmnJsonConverterUtil;
import com.jalvibex.json.common.service.BaseModelConversionContext;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.flowable.dmn.model.DmnDefinition;
import org.flowable.dmn.model.DmnExtensionAttribute;
import org.flowable.dmn.xml.converter.DmnXMLConverter;

public class DmnModelExporter extends PaletteBasedModelExporter {

    protected DmnJsonConverter jsonConverter;
    protected DmnXMLConverter xmlConverter;

    public DmnModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);

        jsonConverter = new DmnJsonConverter();
        xmlConverter = new DmnXMLConverter();
    }

    @Override
    public byte[] getModelBytes(ModelContext exportContext, Context context) {
        DmnDefinition dmnDefinition = getDmnDefinition(exportContext, context);
        if (dmnDefinition == null) {
            return null;
        }
        return xmlConverter.convertToXML(dmnDefinition);
    }

    @Override
    public void exportModelAssets(ModelContext exportContext, Context context) {
        byte[] modelBytes = getModelBytes(exportContext, context);
        if (modelBytes != null) {
            BaseModel model = exportContext.getModel();
            // The name gets a "dmn-" prefix and a ".dmn" suffix, so key "pricing" gives
            // "dmn-pricing.dmn".
            context.addAsset("dmn-" + model.getKey() + ".dmn", modelBytes);
        }
    }

    protected DmnDefinition getDmnDefinition(ModelContext exportContext, Context context) {
        JsonNode modelJsonNode = exportContext.getModelJsonNode();
        if (modelJsonNode == null) {
            return null;
        }

        BaseModel model = exportContext.getModel();

        // The exported definition key is replaced by the model key
        JsonNode editJsonNode = modelJsonNode.deepCopy();
        // Here the key is a top-level field of the JSON. It is replaced only when it is present
        // and not JSON null, so an absent key stays absent. Only the deep copy is changed.
        if (editJsonNode.has("key") && !editJsonNode.get("key").isNull()) {
            ((ObjectNode) editJsonNode).put("key", model.getKey());
        }

        // Every type other than ModelType.dmn takes the palette path. A dmn model passes a null
        // palette to createConversionContext.
        boolean isDrd = model.getModelType() != ModelType.dmn;
        BaseModelConversionContext conversionContext;
        if (isDrd) {
            PaletteModel paletteModel = getPaletteModel(editJsonNode, model);
            conversionContext = createConversionContext(paletteModel, model, context);

        } else {
            conversionContext = createConversionContext(null, model, context);
        }

        DmnDefinition dmnDefinition = jsonConverter.convertToDmnDefinition(editJsonNode, conversionContext);

        // Each tag becomes a design "tag" extension element on the definition, in the collection's
        // iteration order.
        for (String tag : exportContext.getTags()) {
            dmnDefinition.addExtensionElement(DmnJsonConverterUtil.createDesignExtensionElement("tag", tag));
        }

        // Registers the "design" prefix for the same namespace URI that createDefinitionAttribute
        // puts on each attribute.
        dmnDefinition.addNamespace("design", "http://flowable.org/design");

        String modelWorkspaceKey = exportContext.getWorkspaceKey();
        String exportWorkspaceKey = context.getWorkspaceKey();
        // Same rule as for CMMN: two null workspace keys count as equal, and appName is written
        // only together with a non-empty appKey.
        if (!StringUtils.equals(modelWorkspaceKey, exportWorkspaceKey)) {
            createDefinitionAttribute("shared-workspace", "true", dmnDefinition);
            if (StringUtils.isNotEmpty(exportContext.getAppKey())) {
                createDefinitionAttribute("appKey", exportContext.getAppKey(), dmnDefinition);

                if (StringUtils.isNotEmpty(exportContext.getAppName())) {
                    createDefinitionAttribute("appName", exportContext.getAppName(), dmnDefinition);
                }
            }
        }

        if (exportContext.isModelTemplate()) {
            createDefinitionAttribute("template", "true", dmnDefinition);
        }

        // Unlike the CMMN and form exporters, this interceptor call receives no palette.
        if (configuration.getModelExportInterceptor() != null) {
            DmnDefinition intercepted = configuration.getModelExportInterceptor().interceptDmnModelExport(dmnDefinition, exportContext, context);
            if (intercepted != null) {
                dmnDefinition = intercepted;
            }
        }

        return dmnDefinition;
    }

    /**
     * Puts a one-element list under the name, replacing any earlier attribute list with the same
     * name.
     */
    protected void createDefinitionAttribute(String name, String value, DmnDefinition dmnDefinition) {
        DmnExtensionAttribute extensionAttribute = new DmnExtensionAttribute(name);
        extensionAttribute.setNamespace("http://flowable.org/design");
        extensionAttribute.setValue(value);
        dmnDefinition.getAttributes().put(name, Collections.singletonList(extensionAttribute));
    }

}
