/*
 * Turns a stored Liquibase changelog into export bytes by splicing design metadata into it as XML
 * comments. getModelBytes rewrites the logical file path and finds the first '>' after the first
 * "databaseChangeLog". It inserts name, description, template, shared-workspace, app and tag
 * comments right after that '>', then lets a configured interceptor replace the result.
 * exportModelAssets calls getModelBytes and stores the bytes under a "liquibase-" prefixed asset
 * name.
 */
package com.jalvibex.design.engine.impl.export;

import static com.jalvibex.design.engine.impl.export.ModelExportConstants.LIQUIBASE_SUFFIX;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.BaseModel;
import com.jalvibex.design.engine.impl.util.LiquibaseModelUtil;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiquibaseModelExporter implements ScopedModelExporter {
    
    /**
     * Leading part of the asset name: with key "orders" the asset is
     * "liquibase-orders.data.changelog.xml".
     */
    private static final String PREFIX = "liquibase-";
    
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final DesignEngineConfiguration configuration;

    public LiquibaseModelExporter(DesignEngineConfiguration configuration) {
        this.configuration = configuration;
    }
    
    /**
     * Returns null when the model holds no content. Returns the path-rewritten content unchanged
     * when no changelog start tag is found. Otherwise returns the enriched, possibly intercepted,
     * text as UTF-8.
     */
    @Override
    public byte[] getModelBytes(ModelContext modelContext, Context context) {
        BaseModel model = modelContext.getModel();
        String json = model.getModelEditorJson();
        if (json != null) {
            json = LiquibaseModelUtil.replaceLogicalFilePath(json, model.getKey());
            int startOfDatabaseChangeLogIndex = json.indexOf("databaseChangeLog");
            // If "databaseChangeLog" is absent the start is -1, which String.indexOf treats as 0;
            // the check below still rejects that case because it also tests the start.
            int endOfDatabaseChangeLogIndex = json.indexOf('>', startOfDatabaseChangeLogIndex);
            if (startOfDatabaseChangeLogIndex >= 0 && endOfDatabaseChangeLogIndex >= 0) {
                StringBuilder modelMetaInformationBuilder = new StringBuilder();
                // Each entry starts on a new line indented four spaces, and free text goes through
                // parseForXmlComment before it is placed inside <!-- -->.
                modelMetaInformationBuilder.append("\n    <!--Design Name: ")
                                           .append(LiquibaseModelUtil.parseForXmlComment(model.getName()))
                                           .append("-->");
                if (StringUtils.isNotEmpty(model.getDescription())) {
                    modelMetaInformationBuilder.append("\n    <!--Design Description: ")
                                               .append(LiquibaseModelUtil.parseForXmlComment(model.getDescription()))
                                               .append("-->");
                }

                if (modelContext.isModelTemplate()) {
                    modelMetaInformationBuilder.append("\n    <!--Design Model Template: true-->");
                }

                String modelWorkspaceKey = modelContext.getWorkspaceKey();
                String workspaceKey = context.getWorkspaceKey();
                // StringUtils.equals is null-safe, so two null keys count as equal and the
                // shared-workspace marker is written only when the two keys differ.
                if (!StringUtils.equals(modelWorkspaceKey, workspaceKey)) {
                    modelMetaInformationBuilder.append("\n    <!--Design Shared Workspace: true-->");
                    // The app name is written only when an app key is present, and the key itself
                    // is appended as is.
                    if (StringUtils.isNotEmpty(modelContext.getAppKey())) {
                        modelMetaInformationBuilder.append("\n    <!--Design App Key: ")
                                                   .append(modelContext.getAppKey())
                                                   .append("-->");

                        if (StringUtils.isNotEmpty(modelContext.getAppName())) {
                            modelMetaInformationBuilder.append("\n    <!--Design App Name: ")
                                                       .append(LiquibaseModelUtil.parseForXmlComment(modelContext.getAppName()))
                                                       .append("-->");
                        }
                    }
                }

                Collection<String> tags = modelContext.getTags();
                if (tags != null && !tags.isEmpty()) {
                    // Tags are joined with commas before escaping, so [a, b] becomes the single
                    // comment "Design Tags: a,b".
                    String tagsString = String.join(",", tags);
                    modelMetaInformationBuilder.append("\n    <!--Design Tags: ")
                                               .append(LiquibaseModelUtil.parseForXmlComment(tagsString))
                                               .append("-->");
                }

                // For <databaseChangeLog a="b"><changeSet/> the start is 1 and the end is 24, so
                // the comments go between index 24's '>' and <changeSet/>.
                String liquibaseContent = json.substring(0, endOfDatabaseChangeLogIndex + 1) + modelMetaInformationBuilder +
                                          json.substring(endOfDatabaseChangeLogIndex + 1);

                // An interceptor may rewrite the content; a null return keeps the text built here.
                if (configuration.getModelExportInterceptor() != null) {
                    String interceptedLiquibaseContnent = configuration.getModelExportInterceptor()
                                                                     .interceptLiquibaseModelExport(liquibaseContent, modelContext, context);
                    if (interceptedLiquibaseContnent != null) {
                        liquibaseContent = interceptedLiquibaseContnent;
                    }
                }
                return liquibaseContent.getBytes(StandardCharsets.UTF_8);
            } else {
                return json.getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * The bytes from getModelBytes are stored whatever they are, including null when the model has
     * no content.
     */
    @Override
    public void exportModelAssets(ModelContext modelContext, Context context) {
        byte[] modelBytes = getModelBytes(modelContext, context);
        BaseModel model = modelContext.getModel();
        context.addAsset(PREFIX + model.getKey() + LIQUIBASE_SUFFIX, modelBytes);
    }

}
