/*
 * Creates new model content by rendering a FreeMarker template picked by model type and turning
 * the output into a JSON node through a supplied function. The data model holds the model, the
 * related model and any entries from an optional provider. Pages share the form template and SVG.
 * The factories set up either JSON parsing with the engine's object mapper or wrapping of the text
 * as a single text node. Each factory uses a fresh FreeMarker configuration whose templates load
 * from the same classpath folder the file-based creator reads.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.runtime.freemarker.FlowableObjectWrapper;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateException;
import freemarker.template.Version;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.flowable.common.engine.api.FlowableException;

public class FreemarkerModelContentCreator implements ModelContentCreator
{

    protected final Configuration configuration;
    protected final Function<String, JsonNode> modelNodeCreator;
    protected final AdditionalDataProvider additionalDataProvider;

    public FreemarkerModelContentCreator(Function<String, JsonNode> modelNodeCreator, Configuration configuration)
    {
        this(modelNodeCreator, configuration, null);
    }

    public FreemarkerModelContentCreator(Function<String, JsonNode> modelNodeCreator, Configuration configuration, AdditionalDataProvider additionalDataProvider)
    {
        this.modelNodeCreator = modelNodeCreator;
        this.configuration = configuration;
        this.additionalDataProvider = additionalDataProvider;

        // The passed configuration is changed in place: unless a loader was set already, templates
        // resolve as "<type>/model.ftl" under the file-based template root. Fresh configurations
        // from the factories never have one set, so they always get this loader.
        if (!this.configuration.isTemplateLoaderExplicitlySet())
        {
            this.configuration.setClassLoaderForTemplateLoading(getClass().getClassLoader(), FileBasedModelContentCreator.NEW_MODEL_TEMPLATE_BASE_PATH);
        }
    }

    @Override
    public NewModelContent createNewContent(Model model, Model relatedModel)
    {
        JsonNode modelContent;
        ModelType modelTypeToUse;
        try
        {
            // A page uses the form template
            modelTypeToUse = model.getModelType();
            if (modelTypeToUse == ModelType.page)
            {
                modelTypeToUse = ModelType.form;
            }

            // getTemplate throws an IOException for a missing template, so a type without a
            // model.ftl fails rather than returning null as the file-based creator does.
            Template template = configuration.getTemplate(modelTypeToUse + "/model.ftl");
            StringWriter writer = new StringWriter();

            Map<String, Object> data = new HashMap<>();
            data.put("model", model);
            data.put("relatedModel", relatedModel);

            if (additionalDataProvider != null)
            {
                // Entries are added after model and relatedModel, so a provider key of the same
                // name replaces them.
                data.putAll(additionalDataProvider.getAdditionalData(model, relatedModel));
            }

            template.process(data, writer);

            // A failure inside the node creator, such as the JSON factory's FlowableException, is
            // not caught below and propagates as is.
            modelContent = modelNodeCreator.apply(writer.toString());
        }
        catch (IOException | TemplateException e)
        {
            throw new FlowableException("Failed to generate new content", e);
        }

        // Uses the adjusted type, so a page gets the form's SVG; null when that type has no SVG
        // file.
        String svg = FileBasedModelContentCreator.loadSvg(modelTypeToUse);
        return new NewModelContentImpl(modelContent, svg);
    }

    public static FreemarkerModelContentCreator jsonContent(DesignEngineConfiguration engineConfiguration)
    {
        return jsonContent(engineConfiguration, null);
    }

    public static FreemarkerModelContentCreator jsonContent(DesignEngineConfiguration engineConfiguration, AdditionalDataProvider additionalDataProvider)
    {
        return new FreemarkerModelContentCreator(
                        content -> {
                            try
                            {
                                return engineConfiguration.getObjectMapper().readTree(content);
                            }
                            catch (JsonProcessingException e)
                            {
                                throw new FlowableException("Failed to generate new json content", e);
                            }
                        },
                        defaultFreemarkerConfiguration(),
                        additionalDataProvider);
    }

    public static FreemarkerModelContentCreator textContent()
    {
        return new FreemarkerModelContentCreator(TextNode::valueOf, defaultFreemarkerConfiguration());
    }

    protected static Configuration defaultFreemarkerConfiguration()
    {
        Configuration configuration = new Configuration(new Version(Configuration.getVersion().toString())); // Copy of the current FreeMarker version
        // The object wrapper is built for the same incompatible-improvements level the
        // configuration reports.
        configuration.setObjectWrapper(new FlowableObjectWrapper(configuration.getIncompatibleImprovements()));
        return configuration;
    }

    public interface AdditionalDataProvider
    {

        Map<String, Object> getAdditionalData(Model model, Model relatedModel);
    }
}
