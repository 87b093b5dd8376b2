/*
 * Holds one named asset of an export result; the name and bytes are fixed at construction and
 * returned as given.
 */
package com.jalvibex.design.engine.impl.export;

import com.jalvibex.design.engine.api.runtime.ModelExportResult;

/**
 * A named asset added to an export.
 */
public class ExportedContentImpl implements ModelExportResult.ExportedContent {

    protected final String name;
    protected final byte[] bytes;

    public ExportedContentImpl(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public byte[] getBytes() {
        // The array itself is returned, not a copy, so a caller's changes to it show up in this
        // object.
        return bytes;
    }
}
