/*
 * Writes a model export into a zip archive and filters an existing zip down to the entries that
 * chosen model importers accept. exportAsZipBytes wraps writeExportAsZip with an in-memory buffer.
 * includeOnlyModelTypesFromZip reads and rewrites an archive entry by entry, holding each entry
 * fully in memory.
 */
package com.jalvibex.design.engine.impl.util;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.runtime.ModelExportResult;
import com.jalvibex.design.engine.impl._import.ModelImportType;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.flowable.common.engine.api.FlowableException;
import org.springframework.util.StreamUtils;

public class ExportUtil {

    /**
     * The caller's mapper turns write failures into an exception of the caller's choosing, while
     * the outer catch covers closing the buffer. toByteArray runs after writeExportAsZip has
     * closed the zip stream, which finishes the archive first.
     */
    public static byte[] exportAsZipBytes(ModelExportResult result, Function<IOException, RuntimeException> ioExceptionMapper) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            try {
                writeExportAsZip(result, output);
                return output.toByteArray();
                
            } catch (IOException ex) {
                throw ioExceptionMapper.apply(ex);
            }
        } catch (IOException ex) {
            throw new FlowableException("Failed to close byte output stream", ex);
        }
    }
    
    /**
     * Closing the ZipOutputStream also closes the given output stream. Two contents with the same
     * name make ZipOutputStream throw a ZipException.
     */
    public static void writeExportAsZip(ModelExportResult exportResult, OutputStream output) throws IOException {
        try (ZipOutputStream zipOutput = new ZipOutputStream(output)) {
            for (ModelExportResult.ExportedContent content : exportResult.getExportedContents()) {
                ZipEntry entry = new ZipEntry(content.getName());
                byte[] contentBytes = content.getBytes();
                entry.setSize(contentBytes.length);
                zipOutput.putNextEntry(entry);
                zipOutput.write(contentBytes);
                zipOutput.closeEntry();
            }
        }
    }
    
    /**
     * Keeps only the entries of the provided zip bytes that can be imported as one of the given modelTypes.
     * Applications, which don't have an explicit type, are always included. 
     */
    public static byte[] includeOnlyModelTypesFromZip(byte[] bytes, Collection<ModelType> modelTypes, DesignEngineConfiguration engineConfiguration) {
        // There is one importer per requested type plus the app importer, hence the size + 1. With
        // no types, only entries the app importer accepts are kept.
        Collection<ScopedModelImporter> modelImporters = new ArrayList<>(modelTypes.size() + 1);
        for (ModelType modelType : modelTypes) {
            modelImporters.add(ModelImportType.forModelType(modelType).createModelImporter(engineConfiguration));
        }
        modelImporters.add(ModelImportType.app.createModelImporter(engineConfiguration));
        
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length)) {
            try (ZipOutputStream zipOutput = new ZipOutputStream(output); ByteArrayInputStream bytesInput = new ByteArrayInputStream(bytes); ZipInputStream zipInput = new ZipInputStream(bytesInput)) {

                ZipEntry zipEntry;
                while ((zipEntry = zipInput.getNextEntry()) != null) {
                    String name = zipEntry.getName();
                    byte[] contentBytes = StreamUtils.copyToByteArray(zipInput);

                    // The first importer that accepts the name writes the entry and ends the loop,
                    // so the entry is written once. Entries that no importer accepts are dropped.
                    for (ScopedModelImporter modelImporter : modelImporters) {
                        if (modelImporter.canImportModel(name)) {
                            ZipEntry entry = new ZipEntry(name);
                            entry.setSize(contentBytes.length);
                            zipOutput.putNextEntry(entry);
                            zipOutput.write(contentBytes);
                            zipOutput.closeEntry();
                            break; // don't need to look at the other importers
                        }
                    }
                }
            }

            // Runs after the inner try has closed zipOutput and finished the archive; taking the
            // bytes inside that block would give an incomplete zip.
            return output.toByteArray();

        } catch (IOException ex) {
            throw new FlowableException("Failed to exclude model types from app zip", ex);
        }
    }
}
