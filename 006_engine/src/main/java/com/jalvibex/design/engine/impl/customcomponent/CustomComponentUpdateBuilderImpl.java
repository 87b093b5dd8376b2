/*
 * Collects requested changes to one stored custom component through chained setters, then applies
 * them when update() hands this same object to the command executor as a command. The command
 * loads the entity by id, copies each property that was given a non-empty value, merges any
 * collected metadata entries into the entity's stored JSON metadata, and persists the entity.
 * Values stay in the fields between calls, so setters must come before update(), and a second
 * update() re-applies the same values.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentUpdateBuilder;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class CustomComponentUpdateBuilderImpl implements CustomComponentUpdateBuilder, Command<CustomComponentEntity> {

    protected final String customComponentId;
    protected final CommandExecutor commandExecutor;
    protected final ObjectMapper objectMapper;

    /**
     * A null or empty value means leave unchanged, because execute copies a property only when it
     * is non-empty; none of these setters can clear a stored property.
     */
    protected String name;
    protected String state;
    protected String xmlTag;
    protected String version;
    protected String icon;
    protected String description;

    /**
     * Created lazily by the first addMetaDataInfo call; while it stays null, execute leaves the
     * stored metadata untouched.
     */
    protected ObjectNode metaDataNode;

    public CustomComponentUpdateBuilderImpl(String customComponentId, CommandExecutor commandExecutor, ObjectMapper objectMapper) {
        this.customComponentId = customComponentId;
        this.commandExecutor = commandExecutor;
        this.objectMapper = objectMapper;
    }

    @Override
    public CustomComponentUpdateBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public CustomComponentUpdateBuilder state(String state) {
        this.state = state;
        return this;
    }

    @Override
    public CustomComponentUpdateBuilder xmlTag(String xmlTag) {
        this.xmlTag = xmlTag;
        return this;
    }

    @Override
    public CustomComponentUpdateBuilder version(String version) {
        this.version = version;
        return this;
    }

    @Override
    public CustomComponentUpdateBuilder icon(String icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public CustomComponentUpdateBuilder description(String description) {
        this.description = description;
        return this;
    }

    @Override
    public CustomComponentUpdateBuilder addMetaDataInfo(String name, String value) {
        if (metaDataNode == null) {
            metaDataNode = objectMapper.createObjectNode();
        }

        // All overloads write into this one object node, so adding the same name twice keeps only
        // the last value.
        metaDataNode.put(name, value);
        return this;
    }

    @Override
    public CustomComponentUpdateBuilder addMetaDataInfo(String name, List<String> values) {
        if (metaDataNode == null) {
            metaDataNode = objectMapper.createObjectNode();
        }

        // putArray replaces any earlier entry with this name; a null or empty list still stores an
        // empty array, which overwrites the stored value of that name on update.
        ArrayNode arrayNode = metaDataNode.putArray(name);
        if (values != null && !values.isEmpty()) {
            for (String value : values) {
                arrayNode.add(value);
            }
        }
        return this;
    }

    @Override
    public CustomComponentUpdateBuilder addMetaDataInfo(String name, JsonNode valueNode) {
        if (metaDataNode == null) {
            metaDataNode = objectMapper.createObjectNode();
        }

        metaDataNode.set(name, valueNode);
        return this;
    }

    @Override
    public CustomComponent update() {
        // Runs execute below inside the executor's command context and returns the updated entity.
        return commandExecutor.execute(this);
    }

    @Override
    public CustomComponentEntity execute(CommandContext commandContext) {
        // The id is only checked here, so a missing id surfaces when update() is called, not when
        // the builder is created.
        if (StringUtils.isEmpty(customComponentId)) {
            throw new FlowableIllegalArgumentException("custom component id has to be provided");
        }

        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

        CustomComponentEntityManager customComponentEntityManager = configuration.getEntityManagers().getCustomComponentEntityManager();
        CustomComponentEntity customComponent = customComponentEntityManager.findById(customComponentId);

        // An unknown id is reported as a conflict rather than as an object-not-found error.
        if (customComponent == null) {
            throw new FlowableConflictException("Custom component with id " + customComponentId + " not exists");
        }

        if (StringUtils.isNotEmpty(name)) {
            customComponent.setName(name);
        }

        if (StringUtils.isNotEmpty(state)) {
            customComponent.setState(state);
        }

        if (StringUtils.isNotEmpty(xmlTag)) {
            customComponent.setXmlTag(xmlTag);
        }

        if (StringUtils.isNotEmpty(version)) {
            customComponent.setVersion(version);
        }

        if (StringUtils.isNotEmpty(icon)) {
            customComponent.setIcon(icon);
        }

        if (StringUtils.isNotEmpty(description)) {
            customComponent.setDescription(description);
        }

        // Merges at the top level only: each added field replaces the stored field of the same
        // name and all other stored fields are kept. For example, stored {"a":"1","b":"2"} with
        // addMetaDataInfo("a", "3") becomes {"a":"3","b":"2"}.
        if (metaDataNode != null) {
            ObjectNode existingMetaDataNode = null;
            if (StringUtils.isNotEmpty(customComponent.getMetaData())) {
                try {
                    // Stored metadata that is not valid JSON, or is JSON but not an object, makes
                    // readTree or the cast throw; either is wrapped in a FlowableException and the
                    // persisting update below is never reached.
                    existingMetaDataNode = (ObjectNode) objectMapper.readTree(customComponent.getMetaData());
                } catch (Exception e) {
                    throw new FlowableException("Error processing meta data for custom component " + customComponentId, e);
                }
            } else {
                existingMetaDataNode = objectMapper.createObjectNode();
            }

            Iterator<String> itFieldNames = metaDataNode.fieldNames();
            while (itFieldNames.hasNext()) {
                String fieldName = itFieldNames.next();
                existingMetaDataNode.set(fieldName, metaDataNode.get(fieldName));
            }

            customComponent.setMetaData(existingMetaDataNode.toString());
        }

        // Runs even when no setter was called, so an update with no changes still goes through the
        // entity manager.
        customComponentEntityManager.update(customComponent);
        return customComponent;
    }
}
