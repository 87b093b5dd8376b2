/*
 * Pulls one model out of a stored package revision. The revision's exported zip bytes are read
 * entry by entry, and each entry goes to the first ScopedModelImporter that accepts its filename.
 * The importer records models and resources into an in-memory context. Once the wanted key and
 * type appear there, the collected ImportModel is stamped with the revision's creator, creation
 * time and key, then returned. The context's current content must be set before each importer
 * call, because new models take their filename from it.
 */
package com.jalvibex.design.rest.service.api.model.history;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.history.ModelHistoryService;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter.Content;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter.Context;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter.ImportModel;
import com.jalvibex.design.engine.impl._import.ScopedModelImporter.ImportResource;
import com.jalvibex.design.engine.impl.runtime.ModelImporterImpl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.springframework.util.StreamUtils;

public class PackageRevisionModelExtractor {

    protected final List<ScopedModelImporter> scopedModelImporters;
    protected final ObjectMapper objectMapper;
    protected final ModelHistoryService modelHistoryService;

    public PackageRevisionModelExtractor(List<ScopedModelImporter> scopedModelImporters,
                                         ModelHistoryService modelHistoryService,
                                         ObjectMapper objectMapper) {
        this.scopedModelImporters = scopedModelImporters;
        this.modelHistoryService = modelHistoryService;
        this.objectMapper = objectMapper;
    }

    /**
     * Resolves the revision from its key within the given package, then delegates to the overload
     * that takes the revision. A revision that cannot be found is reported as not found.
     */
    public ImportModel extractModelSource(Workspace workspace, String packageModelId, String packageRevisionKey, String modelKey, ModelType modelType) {
        PackageRevision revision = modelHistoryService.createPackageRevisionQuery()
                .key(packageRevisionKey)
                .packageModelId(packageModelId)
                .singleResult();

        if (revision == null) {
            throw new FlowableObjectNotFoundException("Package Revision with key " + packageRevisionKey + " does not exist");
        }

        return extractModelSource(workspace, revision, modelKey, modelType);
    }

    public ImportModel extractModelSource(Workspace workspace, PackageRevision revision, String modelKey, ModelType modelType) {
        byte[] packageRevisionBytes = modelHistoryService.getPackageRevisionExportBytes(revision.getId());

        // Creates a fresh context for each call, so models gathered in one extraction never appear
        // in another.
        RevisionModelExtractorImporterContext importerContext = new RevisionModelExtractorImporterContext(workspace);

        // Try-with-resources closes the zip stream on every exit path, including when an importer
        // throws.
        try (ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(packageRevisionBytes))) {
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                String name = zipEntry.getName();

                // The importer reads directly from the zip stream, which yields only the current
                // entry's bytes until getNextEntry is called again.
                processModelSourceInputStream(name, zipInputStream, importerContext);

                // Stops scanning once the wanted model exists, except for templates. For a
                // template, every remaining entry still reaches the importers before the model is
                // returned.
                if (importerContext.hasImportModel(modelKey, modelType) && modelType != ModelType.template) {
                    break;
                }
            }

            // Rechecked after the loop, because the loop also ends when the archive runs out.
            // Since hasImportModel confirmed the model exists, getOrCreateImportModel only fetches
            // it here.
            if (importerContext.hasImportModel(modelKey, modelType)) {
                ImportModel importModel = importerContext.getOrCreateImportModel(modelKey, modelType);
                // Models created by this context are ExtractedImportModel instances, so they are
                // the ones that receive the revision metadata.
                if (importModel instanceof ExtractedImportModel extractedImportModel) {
                    extractedImportModel.setCreatedBy(revision.getCreatedBy());
                    extractedImportModel.setCreated(revision.getCreated());
                    extractedImportModel.setPackageRevisionKey(revision.getKey());
                }
                return importModel;
            }

        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }

        // Reached only when the whole archive was read and no entry registered a model under this
        // key and type.
        throw new FlowableObjectNotFoundException(modelType + " model with key " + modelKey + " is not contained in package revision " + revision.getKey());
    }

    /**
     * Only the first importer in list order whose canImportModel accepts the filename handles the
     * entry. Entries that no importer accepts are skipped without error.
     */
    protected void processModelSourceInputStream(String filename, InputStream fileContentStream, RevisionModelExtractorImporterContext context) {
        for (ScopedModelImporter importer : scopedModelImporters) {
            if (importer.canImportModel(filename)) {
                // Must be set before importModel, because getOrCreateImportModel reads the
                // filename from the current content when it creates a model.
                context.setCurrentContent(new InputStreamContent(filename, fileContentStream));
                importer.importModel(filename, context);
                break;
            }
        }
    }

    /**
     * Adapts the current zip entry to the importer Content interface. Each read method consumes
     * the same stream to its end, so a second read of one entry returns no data.
     */
    protected class InputStreamContent implements Content {

        protected final String filename;
        protected final InputStream stream;

        public InputStreamContent(String filename, InputStream stream) {
            this.filename = filename;
            this.stream = stream;
        }

        @Override
        public String getFilename() {
            return filename;
        }

        @Override
        public String asString() {
            return readString(stream);
        }

        @Override
        public JsonNode asJson() {
            return readJson(stream);
        }

        @Override
        public byte[] asByteArray() {
            return readByteArray(stream);
        }

        protected String readString(InputStream stream) {
            try {
                return StreamUtils.copyToString(stream, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read string", e);
            }
        }

        protected byte[] readByteArray(InputStream stream) {
            try {
                return StreamUtils.copyToByteArray(stream);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read bytes", e);
            }
        }

        /**
         * Buffers the entry bytes first, then parses them as a JSON tree. Malformed JSON surfaces
         * as UncheckedIOException, since Jackson's processing exception is an IOException.
         */
        protected JsonNode readJson(InputStream stream) {
            try {
                return objectMapper.readTree(readByteArray(stream));
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read model json", e);
            }
        }
    }

    /**
     * In-memory importer context that records models keyed by key and type, and resources keyed by
     * id and type. It reports every import as a package import. Its maps and store are created on
     * first write.
     */
    protected static class RevisionModelExtractorImporterContext implements Context {

        protected Content content;
        /**
         * Stays null until the first getOrCreateImportModel call. After that it is a
         * LinkedHashMap, so models keep the order in which importers first requested them.
         */
        protected Map<Pair<String, ModelType>, ImportModel> importModelMap;
        protected Map<Pair<String, String>, ImportResource> importResourceMap;
        protected Map<String, Object> keyValueStore;
        protected final Workspace workspace;

        public RevisionModelExtractorImporterContext(Workspace workspace) {
            this.workspace = workspace;
        }

        @Override
        public boolean isPackageImport() {
            return true;
        }

        /**
         * Unlike getOrCreateImportModel, this never creates the map or a model, so the extractor
         * can check after each entry without side effects.
         */
        public boolean hasImportModel(String modelKey, ModelType modelType) {
            if (importModelMap == null) {
                return false;
            }

            return importModelMap.containsKey(Pair.of(modelKey, modelType));
        }

        @Override
        public ImportModel getOrCreateImportModel(String modelKey, ModelType modelType) {
            if (importModelMap == null) {
                importModelMap = new LinkedHashMap<>();
            }

            Pair<String, ModelType> key = Pair.of(modelKey, modelType);
            ImportModel importModel = importModelMap.get(key);

            // A new model takes its filename from the current content, so content must already be
            // set. Later calls for the same key and type return the first object, keeping its
            // original filename.
            if (importModel == null) {

                ExtractedImportModel newImportModel = new ExtractedImportModel();
                newImportModel.setKey(modelKey);
                newImportModel.setModelType(modelType);
                newImportModel.setFilename(content.getFilename());
                importModelMap.put(key, newImportModel);

                importModel = newImportModel;
            }

            return importModel;
        }

        @Override
        public ImportResource getOrCreateImportResource(String resourceId, String type) {
            if (importResourceMap == null) {
                importResourceMap = new LinkedHashMap<>();
            }

            Pair<String, String> key = Pair.of(resourceId, type);
            ImportResource importResource = importResourceMap.get(key);
            if (importResource == null) {
                importResource = new ModelImporterImpl.ModelResourceFile();
                importResource.setType(type);

                importResourceMap.put(key, importResource);
            }
            return importResource;
        }

        @Override
        public Content getContent() {
            return content;
        }

        @Override
        public Workspace getWorkspace() {
            return workspace;
        }

        public String getWorkspaceKey() {
            return workspace.getKey();
        }

        @Override
        public String getTenantId() {
            return workspace.getTenantId();
        }

        @Override
        public void putInStore(String key, Object value) {
            // Holds values importers share across entries within one extraction. getFromStore
            // returns null both for an unknown key and before anything has been stored.
            if (keyValueStore == null) {
                keyValueStore = new HashMap<>();
            }
            keyValueStore.put(key, value);
        }

        @Override
        public Object getFromStore(String key) {
            if (keyValueStore == null) {
                return null;
            }
            return keyValueStore.get(key);
        }

        public void setCurrentContent(Content inputStreamContent) {
            this.content = inputStreamContent;
        }

    }

    /**
     * Import model that also carries the revision's creator, creation time and key, which
     * extractModelSource fills in after extraction.
     */
    public static class ExtractedImportModel extends ModelImporterImpl.ImportModel {

        protected Date created;
        protected String createdBy;
        protected String packageRevisionKey;

        public Date getCreated() {
            return created;
        }

        public void setCreated(Date created) {
            this.created = created;
        }

        public String getCreatedBy() {
            return createdBy;
        }

        public void setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
        }

        public String getPackageRevisionKey() {
            return packageRevisionKey;
        }

        public void setPackageRevisionKey(String packageRevisionKey) {
            this.packageRevisionKey = packageRevisionKey;
        }
    }

}
