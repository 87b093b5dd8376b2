/*
 * Installs plugins for tests by packing classpath resources into an in-memory zip and passing it
 * to the engine's plugin installer, then deletes them after the test. Each installation annotation
 * yields one plugin, recorded in methodPlugins, so deleteMethodPlugin can remove them all and
 * reset the list.
 */
package com.jalvibex.design.engine.test;

import com.jalvibex.design.engine.DesignEngine;
import com.jalvibex.design.engine.api.plugin.Plugin;
import com.jalvibex.design.engine.api.plugin.PluginInstaller;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.opentest4j.AssertionFailedError;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class PluginTestHelper {

    protected final DesignEngine designEngine;
    /**
     * Plugins installed for the current test method; deleteMethodPlugin empties it.
     */
    protected final List<Plugin> methodPlugins = new ArrayList<>();

    public PluginTestHelper(DesignEngine designEngine) {
        this.designEngine = designEngine;
    }

    public DesignEngine getDesignEngine() {
        return designEngine;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<Plugin> getMethodPlugins() {
        return methodPlugins;
    }

    protected void install(List<PluginInstallation> pluginInstallations) {
        for (PluginInstallation pluginInstallation : pluginInstallations) {
            install(pluginInstallation);
        }
    }

    protected void install(PluginInstallation pluginInstallation) {
        String[] resources = pluginInstallation.resources();
        // Unlike palette deployments there is no fallback resource name, so an empty resources
        // array fails test setup.
        if (resources.length == 0) {
            throw new IllegalStateException("No resources have been provided for plugin installation ");
        }

        methodPlugins
                .add(install(resources, pluginInstallation.tenantId()));
    }

    protected Plugin install(String[] resources, String tenantId) {
        PluginInstaller pluginInstaller = designEngine.getPluginService().createPluginInstaller();

        // The annotation default is the empty string, which leaves the installer without a tenant.
        if (StringUtils.isNotEmpty(tenantId)) {
            pluginInstaller.tenantId(tenantId);
        }

        // The zip stream is closed after install returns, whether it succeeds or throws.
        try (ZipInputStream zis = createZip(resources)) {
            return pluginInstaller.install(zis);
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to install plugin from " + Arrays.toString(resources), e);
        }
    }

    protected void deleteMethodPlugin() {
        for (Plugin methodPlugin : methodPlugins) {
            // Deletes by id in install order; clearing afterwards stops the next method of the
            // same class from deleting them again.
            designEngine.getPluginService().deletePlugin(methodPlugin.getId());
        }

        methodPlugins.clear();
    }

    protected static ZipInputStream createZip(String... resources) {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream(); ZipOutputStream zos = new ZipOutputStream(os)) {
            for (String resourcePath : resources) {
                Resource resource = new ClassPathResource(resourcePath);
                if (!resource.exists()) {
                    throw new AssertionFailedError("Could not find resource " + resource);
                }

                String filename = resource.getFilename();
                if (filename == null) {
                    throw new AssertionFailedError("Could not find filename for resource " + resource);
                }

                // Entries use only the file name, so "a/x.json" and "b/x.json" in one call
                // collide; ZipOutputStream then throws a ZipException, which surfaces as an
                // UncheckedIOException.
                ZipEntry zipEntry = new ZipEntry(filename);
                byte[] contentBytes = resource.getContentAsByteArray();
                // The size is known up front because the whole resource is first read into a byte
                // array.
                zipEntry.setSize(contentBytes.length);
                zos.putNextEntry(zipEntry);
                zos.write(contentBytes);
                zos.closeEntry();
            }

            // The caller gets a fresh stream over the in-memory bytes, positioned before the first
            // entry.
            return new ZipInputStream(new ByteArrayInputStream(os.toByteArray()));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to zip " + Arrays.toString(resources), e);
        }
    }
}
