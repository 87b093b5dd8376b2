/*
 * Collects the attributes of a custom component through chained setters, then persists it as a
 * command. create hands the builder itself to the CommandExecutor, whose execute call runs execute
 * with a CommandContext. There the key and project id are required, the project must exist, and
 * the key must be unused within that project. Only then is a new entity created, filled from the
 * builder's fields and inserted. Metadata added through either addMetaDataInfo variant accumulates
 * in one JSON object, which is stored as its string form.
 */
package com.jalvibex.design.engine.impl.customcomponent;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.customcomponent.CustomComponent;
import com.jalvibex.design.engine.api.customcomponent.CustomComponentBuilder;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntity;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class CustomComponentBuilderImpl implements CustomComponentBuilder,Command<CustomComponentEntity> {

    protected final CommandExecutor commandExecutor;
    protected final ObjectMapper objectMapper;

    protected String key;
    protected String projectId;
    protected String name;
    protected String state;
    protected String xmlTag;
    protected String version;
    protected String icon;
    protected String superId;
    protected String description;
    /**
     * Created lazily by the first addMetaDataInfo call. It stays null when no metadata is added,
     * and the entity's metadata is then left unset.
     */
    protected ObjectNode metaDataNode;

    public CustomComponentBuilderImpl(CommandExecutor commandExecutor, ObjectMapper objectMapper) {
        this.commandExecutor = commandExecutor;
        this.objectMapper = objectMapper;
    }

    @Override
    public CustomComponentBuilder key(String key) {
        this.key = key;
        return this;
    }

    @Override
    public CustomComponentBuilder projectId(String projectId) {
        this.projectId = projectId;
        return this;
    }

    @Override
    public CustomComponentBuilder name(String name) {
        this.name = name;
        return this;
    }

    @Override
    public CustomComponentBuilder state(String state) {
        this.state = state;
        return this;
    }

    @Override
    public CustomComponentBuilder xmlTag(String xmlTag) {
        this.xmlTag = xmlTag;
        return this;
    }

    @Override
    public CustomComponentBuilder version(String version) {
        this.version = version;
        return this;
    }

    @Override
    public CustomComponentBuilder icon(String icon) {
        this.icon = icon;
        return this;
    }

    @Override
    public CustomComponentBuilder superId(String superId) {
        this.superId = superId;
        return this;
    }

    @Override
    public CustomComponentBuilder description(String description) {
        this.description = description;
        return this;
    }

    @Override
    public CustomComponentBuilder addMetaDataInfo(String name, String value) {
        if (metaDataNode == null) {
            metaDataNode = objectMapper.createObjectNode();
        }
        // ObjectNode.put replaces any earlier entry with the same name, so adding "color" twice
        // keeps only the second value.
        metaDataNode.put(name, value);
        return this;
    }

    @Override
    public CustomComponentBuilder addMetaDataInfo(String name, List<String> values) {
        if (metaDataNode == null) {
            metaDataNode = objectMapper.createObjectNode();
        }
        // putArray also replaces an existing entry, and a null or empty list still leaves an empty
        // array. For example, ("tags", null) yields {"tags":[]} while ("tags", ["a","b"]) yields
        // {"tags":["a","b"]}.
        ArrayNode arrayNode = metaDataNode.putArray(name);
        if (values != null && !values.isEmpty()) {
            for (String value : values) {
                arrayNode.add(value);
            }
        }
        return this;
    }

    @Override
    public CustomComponent create() {
        // The builder's fields are read only when execute runs, so every setter must be called
        // before create; the builder is not reset afterwards.
        return commandExecutor.execute(this);
    }

    @Override
    public CustomComponentEntity execute(CommandContext commandContext) {
        // Only the key and the project id are mandatory; every other field may stay null and is
        // copied as is.
        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("custom component key has to be provided");
        }
        if (StringUtils.isEmpty(projectId)) {
            throw new FlowableIllegalArgumentException("custom component project id has to be provided");
        }

        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        CustomComponentProjectEntityManager customComponentProjectEntityManager = configuration.getEntityManagers().getCustomComponentProjectEntityManager();
        CustomComponentProjectEntity customComponentProject = customComponentProjectEntityManager.findById(projectId);
        // A missing project is reported as a conflict, not as an argument error.
        if (customComponentProject == null) {
            throw new FlowableConflictException("Custom component project with id " + projectId + " not exists");
        }

        CustomComponentEntityManager customComponentEntityManager = configuration.getEntityManagers().getCustomComponentEntityManager();
        // The lookup is by key and project id, so it only rejects a key already used in the same
        // project; the same key under another project passes.
        CustomComponentEntity matchingCustomComponent = customComponentEntityManager.findCustomComponentByKeyAndProjectId(key, projectId);
        if (matchingCustomComponent != null) {
            throw new FlowableConflictException("Custom component with key " + key + " already exists for the " + customComponentProject.getKey() + " project");
        }

        CustomComponentEntity customComponent = customComponentEntityManager.create();
        customComponent.setKey(key);
        customComponent.setProjectId(projectId);
        // A null, empty or whitespace-only name falls back to the key, so key "approve" with name
        // "  " is stored under the name "approve".
        customComponent.setName(StringUtils.defaultIfBlank(name, key));
        customComponent.setState(state);
        customComponent.setXmlTag(xmlTag);
        customComponent.setVersion(version);
        customComponent.setIcon(icon);
        customComponent.setSuperId(superId);
        customComponent.setDescription(description);
        // The creation date comes from the engine clock held by the command context, not directly
        // from the system time.
        customComponent.setCreateDate(commandContext.getClock().getCurrentTime());
        if (metaDataNode != null) {
            // Serializes the accumulated node to compact JSON text.
            customComponent.setMetaData(metaDataNode.toString());
        }
        customComponentEntityManager.insert(customComponent);

        return customComponent;
    }
}
