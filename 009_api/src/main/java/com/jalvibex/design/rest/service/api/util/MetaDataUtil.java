package com.jalvibex.design.rest.service.api.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.mime.MediaType;

/**
 * Detects the media type of uploaded content with the default Tika detector, from the content
 * and the file name together.
 */
public class MetaDataUtil {

    public static MediaType determineMetaDataType(String name, InputStream stream) throws IOException {
        Metadata metadata = new Metadata();
        metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, name);
        return TikaConfig.getDefaultConfig().getDetector().detect(TikaInputStream.get(stream), metadata);
    }
}
