/*
 * Converts an uploaded CMMN XML file into an editor JSON model stored under the primary case id in
 * the import context. importModel follows the same steps as the BPMN importer, with three
 * differences. A file without diagram interchange is rejected rather than laid out automatically.
 * The palette key may also come from the case element. No shape adjustment is done before the case
 * model is converted to JSON with the resolved palette.
 */
package com.jalvibex.design.engine.impl._import;

import com.jalvibex.cmmn.editor.json.converter.CmmnJsonConverter;
import com.jalvibex.core.cmmn.converter.CoreCmmnXmlConverter;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.palette.model.PaletteModel;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.converter.CmmnXmlConverter;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public class CmmnModelImporter extends PaletteBasedModelImporter {

    protected CmmnJsonConverter jsonConverter = new CmmnJsonConverter();
    /**
     * The XML converter is the project's own CmmnXmlConverter subclass, held in a field typed as
     * the library class.
     */
    protected CmmnXmlConverter xmlConverter = new CoreCmmnXmlConverter();

    private final static List<String> SUPPORTED_CMMN_EXTENSIONS = List.of(".cmmn", ".cmmn.xml");

    protected CmmnModelImporter(DesignEngineConfiguration configuration) {
        super(configuration);
    }

    @Override
    public boolean canImportModel(String filename) {
        return SUPPORTED_CMMN_EXTENSIONS.stream().anyMatch(filename::endsWith);
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        // With an explicit cmmn type, any ".xml" name is accepted; without one, only the two
        // suffixes above are.
        return modelType == ModelType.cmmn && (canImportModel(filename) || filename.endsWith(".xml"));
    }

    @Override
    public void importModel(String filename, Context context) {
        byte[] content = context.getContent().asByteArray();
        // The bytes are held once so the supplier can create a new stream on every call.
        CmmnModel cmmnModel = xmlConverter.convertToCmmnModel(() -> new ByteArrayInputStream(content), false, true);

        if (cmmnModel.getCases().isEmpty()) {
            throw new FlowableIllegalArgumentException("No cases for import in " + filename);
        }

        // Missing layout is an error here, not a case for auto-layout, so a CMMN file must carry
        // its own diagram positions.
        if (cmmnModel.getLocationMap().isEmpty()) {
            throw new FlowableIllegalArgumentException("No CMMN DI found in " + filename);
        }

        Case caseModel = cmmnModel.getPrimaryCase();

        String modelKey = caseModel.getId();
        ImportModel model = context.getOrCreateImportModel(modelKey, ModelType.cmmn);
        model.setName(StringUtils.defaultIfEmpty(caseModel.getName(), modelKey));
        model.setDescription(caseModel.getDocumentation());

        String paletteDefinitionKey = cmmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "palette");
        // The definitions attribute takes priority; the case element's own palette attribute is
        // read only when the first is null or empty.
        if (StringUtils.isEmpty(paletteDefinitionKey)) {
            paletteDefinitionKey = caseModel.getAttributeValue("http://flowable.org/design", "palette");
        }

        String template = cmmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "template");
        // Only the exact text "true", ignoring case, marks a template; null or other text leaves
        // the flag unset.
        if (Boolean.parseBoolean(template)) {
            model.useAsModelTemplate();
        }

        String sharedWorkspace = cmmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "shared-workspace");
        if (Boolean.parseBoolean(sharedWorkspace)) {
            model.fromSharedWorkspace();
            // App key and name are taken only for shared-workspace models with a non-empty app
            // key.
            String appKey = cmmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "app-key");
            if (StringUtils.isNotEmpty(appKey)) {
                model.setAppKey(appKey);
                model.setAppName(cmmnModel.getDefinitionsAttributeValue("http://flowable.org/design", "app-name"));
            }
        }

        PaletteModel paletteModel = getPaletteModel(paletteDefinitionKey, ModelType.cmmn, modelKey, context);
        model.setPaletteDefinitionKey(paletteModel.getId());

        // The JSON is built from the whole CmmnModel, while the key, name and tags come from the
        // primary case alone.
        model.setContent(jsonConverter.convertToJson(cmmnModel, createConversionContext(paletteModel, context)));

        // Tags come from "tag" extension elements on the primary case; none yields no tags.
        for (ExtensionElement tagElement : caseModel.getExtensionElements().getOrDefault("tag", Collections.emptyList())) {
            model.addTag(tagElement.getElementText());
        }
    }
}
