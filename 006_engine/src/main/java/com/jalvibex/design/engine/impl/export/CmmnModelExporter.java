/*
 * Converts a CMMN design model's editor JSON into CMMN XML and stores the XML as an export asset.
 * exportModelAssets calls getModelBytes, which calls getCmmnModel. That method copies the JSON,
 * puts the model key in as the definition id and converts the copy using the palette. It then adds
 * tags and design-namespace definition attributes, and an optional interceptor may replace the
 * result. Both converters are created once in the constructor and reused by every call. When the
 * model context has no JSON, the whole chain returns null and no asset is added.
 */
package com.jalvibex.design.engine.impl.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.CmmnJsonConverter;
import com.jalvibex.cmmn.editor.json.converter.CmmnJsonConverterUtil;
import com.jalvibex.core.cmmn.converter.CoreCmmnXmlConverter;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.palette.model.PaletteModel;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.converter.CmmnXmlConverter;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionAttribute;

public class CmmnModelExporter extends PaletteBasedModelExporter implements ScopedModelExporter {

    /**
     * Turns the edited editor JSON and a conversion context into a CmmnModel.
     */
    protected CmmnJsonConverter jsonConverter;
    /**
     * Serializes the finished CmmnModel to XML bytes; the concrete CoreCmmnXmlConverter is
     * configured once below.
     */
    protected CmmnXmlConverter xmlConverter;

    public CmmnModelExporter(DesignEngineConfiguration configuration) {
        super(configuration);

        jsonConverter = new CmmnJsonConverter();
        xmlConverter = new CoreCmmnXmlConverter();
        // The option is set before any conversion runs, so every XML this exporter produces uses
        // the same setting.
        xmlConverter.getCmmnXmlConverterOptions().setSaveElementNameWithNewLineInExtensionElement(true);
    }

    @Override
    public byte[] getModelBytes(ModelContext exportContext, Context context) {
        CmmnModel cmmnModel = getCmmnModel(exportContext, context);
        if (cmmnModel == null) {
            return null;
        }
        return xmlConverter.convertToXML(cmmnModel);
    }

    @Override
    public void exportModelAssets(ModelContext exportContext, Context context) {
        byte[] modelBytes = getModelBytes(exportContext, context);
        if (modelBytes != null) {
            BaseModel model = exportContext.getModel();
            // The asset name is the model key plus ".cmmn", so key "claim" gives "claim.cmmn".
            // ExportContextImpl throws if the same name is added twice.
            context.addAsset(model.getKey() + ".cmmn", modelBytes);
        }
    }

    /**
     * Builds the CmmnModel that getModelBytes serializes. It returns null only when the model
     * context carries no JSON.
     */
    protected CmmnModel getCmmnModel(ModelContext exportContext, Context context) {
        JsonNode modelJsonNode = exportContext.getModelJsonNode();
        if (modelJsonNode == null) {
            return null;
        }

        BaseModel model = exportContext.getModel();

        // The exported definition id is replaced by the model key
        JsonNode editJsonNode = modelJsonNode.deepCopy();
        // The copy is edited, so the JSON held by the model context keeps its stored id. The id is
        // replaced only when a properties object that already has an id is present.
        if (editJsonNode.get("properties") != null) {
            ObjectNode propertiesNode = (ObjectNode) editJsonNode.get("properties");
            if (propertiesNode.get("id") != null) {
                propertiesNode.put("id", model.getKey());
            }
        }

        // The palette is resolved from the edited JSON. The same palette object is later passed to
        // the interceptor.
        PaletteModel paletteModel = getPaletteModel(editJsonNode, model);

        CmmnModel cmmnModel = jsonConverter.convertToCmmnModel(editJsonNode, createConversionContext(paletteModel, model, context));

        addModelTags(cmmnModel, exportContext.getTags());
        if (exportContext.isModelTemplate()) {
            createDefinitionAttribute("template", "true", cmmnModel);
        }

        String modelWorkspaceKey = exportContext.getWorkspaceKey();
        String exportWorkspaceKey = context.getWorkspaceKey();
        // StringUtils.equals treats two nulls as equal, so a model with no workspace exported from
        // a context with no workspace is not marked shared. For example, model workspace "sales"
        // and export workspace "hr" give shared-workspace="true".
        if (!StringUtils.equals(modelWorkspaceKey, exportWorkspaceKey)) {
            createDefinitionAttribute("shared-workspace", "true", cmmnModel);
            // appKey is written only when it is non-empty, and appName only when appKey was
            // written as well.
            if (StringUtils.isNotEmpty(exportContext.getAppKey())) {
                createDefinitionAttribute("appKey", exportContext.getAppKey(), cmmnModel);

                if (StringUtils.isNotEmpty(exportContext.getAppName())) {
                    createDefinitionAttribute("appName", exportContext.getAppName(), cmmnModel);
                }
            }
        }

        // The interceptor may return a replacement model. A null return keeps the converted one.
        if (configuration.getModelExportInterceptor() != null) {
            CmmnModel intercepted = configuration.getModelExportInterceptor().interceptCmmnModelExport(cmmnModel, paletteModel, exportContext, context);
            if (intercepted != null) {
                cmmnModel = intercepted;
            }
        }

        return cmmnModel;
    }

    /**
     * Adds one design "tag" extension element per tag, and only to the primary case. Nothing is
     * added when tags is null or the model has no primary case. A repeated tag is added once for
     * each occurrence.
     */
    protected void addModelTags(CmmnModel cmmnModel, Collection<String> tags) {
        if (tags != null) {
            Case primaryCase = cmmnModel.getPrimaryCase();
            if (primaryCase != null) {
                for (String tag : tags) {
                    primaryCase.addExtensionElement(CmmnJsonConverterUtil.createDesignExtensionElement("tag", tag));
                }
            }
        }
    }

    /**
     * Stores a one-element list under the attribute name in the definitions attributes. This
     * replaces any earlier list with that name, so calling twice with the same name keeps only the
     * last value.
     */
    protected void createDefinitionAttribute(String name, String value, CmmnModel cmmnModel) {
        ExtensionAttribute extensionAttribute = new ExtensionAttribute(name);
        extensionAttribute.setNamespace("http://flowable.org/design");
        extensionAttribute.setValue(value);
        cmmnModel.getDefinitionsAttributes().put(name, Collections.singletonList(extensionAttribute));
    }

}
