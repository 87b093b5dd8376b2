/*
 * Replaces the set of tags on one model within a tenant and returns the tags the model ends up
 * with. It loads every tag of the tenant with its relation count and every existing tag relation
 * of the model, then walks those relations first: a relation whose tag name is not wanted is
 * deleted, and a wanted one is kept and struck off the to-do set. The names still left are then
 * linked one by one, either reusing a non-deleted tenant tag with the same name ignoring case and
 * raising its count, or creating a new tag with a count of one.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelTag;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntityManager;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class SetModelTagsForModelAndTenantId implements Command<Collection<ModelTag>> {

    protected Collection<String> tags;
    protected String modelId;
    protected String tenantId;

    public SetModelTagsForModelAndTenantId(Collection<String> tags, String modelId, String tenantId) {
        this.tags = tags;
        this.modelId = modelId;
        this.tenantId = tenantId;
    }

    @Override
    public Collection<ModelTag> execute(CommandContext commandContext) {

        // Both ids are required, while an empty tags collection is accepted and removes every tag
        // relation the model has.
        if (modelId == null) {
            throw new FlowableIllegalArgumentException("modelId is null");
        }
        if (tenantId == null) {
            throw new FlowableIllegalArgumentException("tenantId is null");
        }

        DesignEngineConfiguration configuration = CommandContextUtil.getDesignEngineConfiguration(commandContext);
        ModelTagEntityManager tagEntityManager = configuration.getEntityManagers().getModelTagEntityManager();
        ModelTagRelationEntityManager tagRelationEntityManager = configuration.getEntityManagers().getModelTagRelationEntityManager();

        List<ModelTagEntity> existingModelTagsInTenant = tagEntityManager.findModelTagsByTenantIdWithRelationCount(tenantId);
        Collection<ModelTagRelationEntity> existingModelTagRelationsByModelId = tagRelationEntityManager.findModelTagRelationsByModelId(modelId);

        // The LinkedHashSet drops exact duplicate names but keeps the caller's order, so new tags
        // are linked and returned in the order given; for example [a, b, a] becomes [a, b].
        Collection<String> tagsToAdd = new LinkedHashSet<>(tags); // order important
        Collection<ModelTag> modelTags = new ArrayList<>(tagsToAdd.size());

        for (ModelTagRelationEntity existingRelation : existingModelTagRelationsByModelId) {
            // Matched by id against the tenant's tag list; the result is null when the relation's
            // tag id is not among them.
            ModelTagEntity modelTag = existingModelTagsInTenant.stream().filter(e -> e.getId().equals(existingRelation.getModelTagId())).findAny()
                    .orElse(null);
            if (!tagsToAdd.contains(existingRelation.getModelTagName())) {
                // the model currently has a tag that is not in the list of desired tags
                tagRelationEntityManager.delete(existingRelation);
                // A tag with a relation count of at most one has no other relation left once this
                // one is gone, so the tag row is deleted as well.
                if (modelTag != null && modelTag.getRelationCount() <= 1) {
                    modelTag.setRelationCount(modelTag.getRelationCount() - 1);
                    tagEntityManager.delete(modelTag);
                }
            } else {
                // the tag is a desired tag and the relationship exists so nothing to do
                tagsToAdd.removeIf(t -> existingRelation.getModelTagName().equalsIgnoreCase(t));
                modelTags.add(modelTag);
            }
        }

        for (String tagToAdd : tagsToAdd) {
            // Case-insensitive lookup among the tenant's non-deleted tags; a hit is reused and its
            // count raised, so a tag used by 3 relations goes to 4.
            ModelTagEntity modelTag = existingModelTagsInTenant.stream().filter(e -> e.getName().equalsIgnoreCase(tagToAdd))
                    .filter(e -> !e.isDeleted()).findAny()
                    .orElse(null);
            if (modelTag == null) {
                modelTag = tagEntityManager.create();
                modelTag.setName(tagToAdd);
                modelTag.setTenantId(tenantId);
                modelTag.setRelationCount(1L);
                tagEntityManager.insert(modelTag);

            } else {
                modelTag.setRelationCount(modelTag.getRelationCount() + 1);
            }

            // Each newly linked name gets one relation row holding both the tag id and the tag
            // name, and that stored name is what the first loop compares against.
            ModelTagRelationEntity relation = tagRelationEntityManager.create();
            relation.setModelId(modelId);
            relation.setModelTagId(modelTag.getId());
            relation.setModelTagName(modelTag.getName());
            tagRelationEntityManager.insert(relation);

            modelTags.add(modelTag);
        }

        // Kept tags come first, followed by the newly linked ones in input order.
        return modelTags;
    }
}
