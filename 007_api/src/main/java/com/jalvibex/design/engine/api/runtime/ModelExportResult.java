/*
 * Holds an export's outcome: the exported model plus a collection of ExportedContent entries, each
 * pairing a name with raw bytes.
 */
package com.jalvibex.design.engine.api.runtime;

import com.jalvibex.design.engine.api.BaseModel;

import java.util.Collection;

/**
 * Result of an export.
 */
public interface ModelExportResult {

    BaseModel getModel();

    Collection<ExportedContent> getExportedContents();
    
    public interface ExportedContent {
        
        String getName();

        byte[] getBytes();
        
    }

}
