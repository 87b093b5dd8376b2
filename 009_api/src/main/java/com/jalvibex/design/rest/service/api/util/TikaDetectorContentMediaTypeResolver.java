/*
 * Resolves a media type by delegating to MetaDataUtil.determineMetaDataType. It wraps a non-null
 * result in a small adapter and turns any exception into a FlowableException naming the file.
 */
package com.jalvibex.design.rest.service.api.util;

import java.io.InputStream;

import org.apache.tika.mime.MediaType;
import org.flowable.common.engine.api.FlowableException;

public class TikaDetectorContentMediaTypeResolver implements ContentMediaTypeResolver {

    @Override
    public ContentMediaType determineMediaType(String name, InputStream stream) {
        try {
            MediaType mediaType = MetaDataUtil.determineMetaDataType(name, stream);

            return mediaType == null ? null : new TikaContentMediaType(mediaType);

        } catch (Exception e) {
            throw new FlowableException("Media type could not be determined for " + name, e);
        }
    }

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
