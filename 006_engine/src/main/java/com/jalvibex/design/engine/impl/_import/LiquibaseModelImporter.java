/*
 * Turns a Liquibase changelog XML file into a liquibase import model. It picks a key, then looks
 * for design metadata written as XML comment lines: name, template flag, shared workspace with app
 * key and app name, tags, and description. Each value it finds is copied onto the model and its
 * line is cut out, and the text that remains is stored as the model content. Each pattern runs on
 * the text left by the previous removal, so the steps form one pass in a fixed order.
 */
package com.jalvibex.design.engine.impl._import;

import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.util.LiquibaseModelUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalStateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiquibaseModelImporter implements ScopedModelImporter {

    /**
     * Without DOTALL, '.' stops at line ends, so each single-line pattern here matches one whole
     * line up to and including its newline, and replaceFirst deletes that line.
     */
    private static final Pattern LIQUIBASE_MODEL_NAME_PATTERN = Pattern.compile(".*<!--Design Name: (.*)-->.*\n");
    /**
     * DOTALL lets the reluctant group span several lines and end at the first '-->' followed by a
     * newline; the leading \s* also takes any blank space, including newlines, before the comment.
     */
    private static final Pattern LIQUIBASE_MODEL_DESCRIPTION_PATTERN = Pattern.compile("\\s*<!--Design Description: (.*?)-->\n", Pattern.MULTILINE | Pattern.DOTALL);

    private static final Pattern LIQUIBASE_MODEL_TEMPLATE_PATTERN = Pattern.compile(".*<!--Design Model Template: (.*)-->\n");
    private static final Pattern LIQUIBASE_MODEL_SHARED_WORKSPACE_PATTERN = Pattern.compile(".*<!--Design Shared Workspace: (.*)-->\n");
    private static final Pattern LIQUIBASE_MODEL_APP_KEY_PATTERN = Pattern.compile(".*<!--Design App Key: (.*)-->\n");
    private static final Pattern LIQUIBASE_MODEL_APP_NAME_PATTERN = Pattern.compile(".*<!--Design App Name: (.*)-->\n");
    private static final Pattern LIQUIBASE_MODEL_TAGS_PATTERN = Pattern.compile(".*<!--Design Tags: (.*)-->\n");

    private static final String LIQUIBASE_PREFIX = "liquibase-";
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public boolean canImportModel(String filename) {
        // Matches only the full changelog suffix, while importModel accepts any name ending in
        // .xml.
        return filename.endsWith(".data.changelog.xml");
    }

    @Override
    public boolean canImportModel(String filename, ModelType modelType) {
        return modelType == ModelType.liquibase && filename.endsWith(".xml");
    }

    @Override
    public void importModel(String filename, Context context) {
        if (filename.endsWith(".xml")) {
            createLiquibaseImportModel(filename, context);
        } else {
            throw new FlowableIllegalStateException("Cannot import filename " + filename);
        }
    }

    protected void createLiquibaseImportModel(String filename, Context context) {
        String xml = context.getContent().asString();

        // The key comes from the changelog's logical file path when one is present, otherwise from
        // the filename: liquibase-orders.data.changelog.xml gives orders, but orders.xml stays
        // orders.xml because only the full suffix is removed.
        String key = LiquibaseModelUtil.extractLogicalFilePath(xml);
        if (StringUtils.isBlank(key)) {
            key = StringUtils.removeStart(filename, LIQUIBASE_PREFIX);
            key = StringUtils.removeEnd(key, ".data.changelog.xml");
        }

        ImportModel model = context.getOrCreateImportModel(key, ModelType.liquibase);

        Matcher nameMatcher = LIQUIBASE_MODEL_NAME_PATTERN.matcher(xml);
        if (nameMatcher.find()) {
            String name = LiquibaseModelUtil.parseFromXmlComment(StringUtils.trimToNull(nameMatcher.group(1)));
            // A blank parsed name falls back to the key, so both branches set a name.
            model.setName(StringUtils.defaultIfBlank(name, key));
            xml = nameMatcher.replaceFirst("");

        } else {
            model.setName(key);
        }

        Matcher modelTemplateMatcher = LIQUIBASE_MODEL_TEMPLATE_PATTERN.matcher(xml);
        if (modelTemplateMatcher.find()) {
            // parseBoolean is true only for 'true' in any case and false for null, so a missing or
            // other value leaves the model an ordinary one, and the line is removed either way.
            if (Boolean.parseBoolean(StringUtils.trimToNull(modelTemplateMatcher.group(1)))) {
                model.useAsModelTemplate();
            }
            xml = modelTemplateMatcher.replaceFirst("");
        }

        Matcher modelSharedWorkspaceMatcher = LIQUIBASE_MODEL_SHARED_WORKSPACE_PATTERN.matcher(xml);
        if (modelSharedWorkspaceMatcher.find()) {
            // The line is cut before the flag is read; when the flag is not true, App Key and App
            // Name lines are never searched for and stay in the stored content.
            xml = modelSharedWorkspaceMatcher.replaceFirst("");

            if (Boolean.parseBoolean(StringUtils.trimToNull(modelSharedWorkspaceMatcher.group(1)))) {
                model.fromSharedWorkspace();

                Matcher modelAppKeyMatcher = LIQUIBASE_MODEL_APP_KEY_PATTERN.matcher(xml);
                if (modelAppKeyMatcher.find()) {
                    xml = modelAppKeyMatcher.replaceFirst("");
                    String appKey = StringUtils.trimToNull(modelAppKeyMatcher.group(1));
                    // The app name is read only after a non-blank app key has been set.
                    if (StringUtils.isNotEmpty(appKey)) {
                        model.setAppKey(appKey);

                        Matcher modelAppNameMatcher = LIQUIBASE_MODEL_APP_NAME_PATTERN.matcher(xml);
                        if (modelAppNameMatcher.find()) {
                            xml = modelAppNameMatcher.replaceFirst("");
                            model.setAppName(LiquibaseModelUtil.parseFromXmlComment(StringUtils.trimToNull(modelAppNameMatcher.group(1))));
                        }
                    }
                }
            }

        }

        Matcher modelTagsMatchers = LIQUIBASE_MODEL_TAGS_PATTERN.matcher(xml);
        if (modelTagsMatchers.find()) {
            // Splitting on ',' drops empty tokens and the loop trims each one, so 'a,,b' and 'a,
            // b' both give the tags a and b; a null split result is skipped.
            String[] tags = StringUtils.split(LiquibaseModelUtil.parseFromXmlComment(modelTagsMatchers.group(1)), ',');
            if (tags != null) {
                for (String tag : tags) {
                    model.addTag(StringUtils.trim(tag));
                }
            }
            xml = modelTagsMatchers.replaceFirst("");
        }

        Matcher descriptionMatcher = LIQUIBASE_MODEL_DESCRIPTION_PATTERN.matcher(xml);
        if (descriptionMatcher.find()) {
            String description = LiquibaseModelUtil.parseFromXmlComment(StringUtils.trimToNull(descriptionMatcher.group(1)));
            model.setDescription(description);
            // Replacing the match with a newline instead of nothing keeps the lines before and
            // after it apart, since \s* may have consumed the preceding newline.
            xml = descriptionMatcher.replaceFirst("\n");
        }

        // The content is the XML with every matched metadata comment line removed.
        model.setContent(TextNode.valueOf(xml));
    }
}
