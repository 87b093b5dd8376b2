/*
 * Helpers for ZIP uploads and downloads. isZip checks the content type the client declared against
 * three accepted zip labels. createPluginZipResponse loads every resource of a plugin with its
 * content, writes each one as an entry of an in-memory archive, and returns the bytes as a
 * download. The whole archive is held in memory before the response is built.
 */
package com.jalvibex.design.rest.service.api.util;

import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginResource;
import com.jalvibex.design.engine.api.plugin.PluginService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.flowable.common.engine.api.FlowableException;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;

public class ZipRestUtils {
    
    public static final String APPLICATION_ZIP_VALUE = "application/zip";
    
    public static final MediaType APPLICATION_ZIP_MEDIA = new MediaType("application", "zip");
    
    /**
     * Accepted labels for zip content; isZip checks the declared type only, not the bytes, and a
     * null content type never matches.
     */
    private static final Collection<String> APPLICATION_ZIP_VALUES =
        new HashSet<>(Arrays.asList(
            APPLICATION_ZIP_VALUE,
            "application/x-zip-compressed",
            "application/zip-compressed"
        ));
    
    public static boolean isZip(MultipartFile file) {
        return APPLICATION_ZIP_VALUES.contains(file.getContentType());
    }
    
    public static ResponseEntity<byte[]> createPluginZipResponse(Plugin plugin,
            PluginService pluginService) {
        // includeContent makes each resource carry its bytes, which getBytes relies on below.
        List<PluginResource> pluginResources = pluginService.createPluginResourceQuery()
                .pluginId(plugin.getId())
                .includeContent()
                .list();
        
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // The inner try closes the zip stream before toByteArray runs. Closing writes the
            // archive's central directory; without it the returned bytes would be an incomplete
            // zip.
            try (ZipOutputStream zipOutput = new ZipOutputStream(output)) {
                for (PluginResource resource : pluginResources) {
                    ZipEntry entry = new ZipEntry(resource.getName());
                    byte[] bytes = resource.getBytes();

                    // The entry size is set from the resource bytes before the entry is opened.
                    entry.setSize(bytes.length);
                    zipOutput.putNextEntry(entry);
                    zipOutput.write(bytes);
                    zipOutput.closeEntry();
                }
            }
            // The file name is key-version.zip; for example, key "demo" and version 3 give
            // "demo-3.zip". The UTF-8 charset lets Spring encode non-ASCII names in the header.
            return ResponseEntity.ok()
                    .contentType(ZipRestUtils.APPLICATION_ZIP_MEDIA)
                    .header(HttpHeaders.CONTENT_DISPOSITION,
                            ContentDisposition.attachment().filename(plugin.getKey() 
                                    + "-" + plugin.getVersion() + ".zip", StandardCharsets.UTF_8)
                            .build()
                            .toString())
                    .body(output.toByteArray());

        } catch (IOException ex) {
            // I/O failures while building the archive are wrapped in a FlowableException naming
            // the plugin id.
            throw new FlowableException("Failed to generate zip for plugin " + plugin.getId(), ex);
        }
    }
}
