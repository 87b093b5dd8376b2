/*
 * Builds the starting content of a new model from classpath template files chosen by the model's
 * type. It parses a JSON file with the engine's object mapper and reads an optional SVG as UTF-8
 * text. Without a JSON template it returns null; without an SVG the content carries a null SVG.
 * The static SVG loader and the base path are also used by the FreeMarker-based creator.
 */
package com.jalvibex.design.engine.impl.runtime;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.Model;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;
import org.springframework.util.StreamUtils;

public class FileBasedModelContentCreator implements ModelContentCreator
{

    /**
     * Classpath root of the per-type template folders; the FreeMarker creator also uses it as its
     * template loader root.
     */
    protected static final String NEW_MODEL_TEMPLATE_BASE_PATH = "com/jalvibex/design/model/new-template/";
    protected static final String NEW_MODEL_JSON_FILENAME = "model.json";
    protected static final String NEW_MODEL_SVG_FILENAME = "model.svg";

    protected final DesignEngineConfiguration engineConfiguration;

    public FileBasedModelContentCreator(DesignEngineConfiguration engineConfiguration)
    {
        this.engineConfiguration = engineConfiguration;
    }

    @Override
    public NewModelContent createNewContent(Model model, Model relatedModel)
    {
        // The folder is the model type's string form, e.g.
        // "com/jalvibex/design/model/new-template/<type>/model.json".
        String basePath = NEW_MODEL_TEMPLATE_BASE_PATH + model.getModelType() + "/";
        ClassPathResource modelNodeResource = new ClassPathResource(basePath + NEW_MODEL_JSON_FILENAME);
        // A missing JSON template means this creator has no content for the type, signalled by
        // returning null; read or parse failures are rethrown unchecked.
        if (modelNodeResource.exists())
        {
            JsonNode modelContent;
            try (InputStream stream = modelNodeResource.getInputStream())
            {
                modelContent = engineConfiguration.getObjectMapper().readTree(stream);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }

            String svg = loadSvg(model);
            return new NewModelContentImpl(modelContent, svg);
        }

        return null;
    }

    protected static String loadSvg(Model model)
    {
        return loadSvg(model.getModelType());
    }

    /**
     * Takes the type directly so a caller can load the SVG of a type other than the model's own,
     * as the FreeMarker creator does for pages.
     */
    protected static String loadSvg(ModelType modelType)
    {
        ClassPathResource svgResource = new ClassPathResource(NEW_MODEL_TEMPLATE_BASE_PATH + modelType + "/" + NEW_MODEL_SVG_FILENAME);
        if (svgResource.exists())
        {
            try (InputStream stream = svgResource.getInputStream())
            {
                return StreamUtils.copyToString(stream, StandardCharsets.UTF_8);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
        }

        return null;
    }
}
