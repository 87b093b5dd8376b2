/*
 * Detects a media type by running Tika's AutoDetectParser over the stream. It uses a handler that
 * discards the parsed content, then reads the Content-Type value the parser records in the
 * metadata. A non-null result is wrapped in the ContentMediaType adapter nested in
 * TikaDetectorContentMediaTypeResolver, which this class can reach because both are in the same
 * package. The Tika configuration is loaded once and cached in a field for later calls.
 */
package com.jalvibex.design.rest.service.api.util;

import java.io.IOException;
import java.io.InputStream;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AutoDetectParser;
import org.flowable.common.engine.api.FlowableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TikaAutoDetectParserContentMediaTypeResolver implements ContentMediaTypeResolver {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Lazily filled by getTikaConfig; null until the first detection.
     */
    protected TikaConfig tikaConfig;

    @Override
    public ContentMediaType determineMediaType(String name, InputStream stream) {
        String mediaTypeString;
        MediaType mediaType;
        try {

            TikaConfig config = getTikaConfig();
            Metadata metadata = new Metadata();
            ContentHandler handler = new DefaultHandler();
            // A new parser is built on every call; only the configuration is reused.
            AutoDetectParser parser = new AutoDetectParser(config);

            // Parsing may consume the whole stream, so the caller's stream cannot be read again
            // afterwards without a reset.
            parser.parse(stream, handler, metadata);

            mediaTypeString = metadata.get("Content-Type");
            mediaType = MediaType.parse(mediaTypeString);
            logger.debug("detected type: {}", mediaType);
            // A null parse result returns null, which ContentTypeUtil reports as an undetected
            // media type.
            return mediaType == null ? null : new TikaDetectorContentMediaTypeResolver.TikaContentMediaType(mediaType);
        } catch (IOException | SAXException | TikaException e) {
            // Checked parse failures are wrapped in a FlowableException naming the file;
            // ContentTypeUtil rethrows it unchanged.
            throw new FlowableException("Media type could not be determined for " + name, e);
        }
    }

    protected TikaConfig getTikaConfig() {
        if (tikaConfig != null) {
            return tikaConfig;
        }
        
        tikaConfig = TikaConfig.getDefaultConfig();
        return tikaConfig;
    }

    /**
     * Adapts a Tika MediaType. toString gives the full type/subtype string, which ContentTypeUtil
     * lowercases and compares with the allowed types.
     */
    protected static class TikaContentMediaType implements ContentMediaType {

        protected final MediaType mediaType;

        protected TikaContentMediaType(MediaType mediaType) {
            this.mediaType = mediaType;
        }

        @Override
        public String getSubtype() {
            return mediaType.getSubtype();
        }

        @Override
        public String toString() {
            return mediaType.toString();
        }

    }
}
