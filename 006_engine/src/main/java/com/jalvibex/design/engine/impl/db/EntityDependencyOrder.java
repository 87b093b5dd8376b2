/*
 * Holds two static lists that fix the order in which entity classes are processed. DELETE_ORDER is
 * filled once in the static initializer. INSERT_ORDER is a reversed copy, so the class deleted
 * first is inserted last. Any class added to or moved in the delete list changes both orders.
 */
package com.jalvibex.design.engine.impl.db;

import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentModelRelationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentProjectEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.CustomComponentResourceEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.DeploymentServerInfoEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.DesignClientRegistrationInfoEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.DesignIdentityLinkEntity;
import com.jalvibex.design.engine.impl.persistence.entity.DesignPrivilegeMappingEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.DesignUserEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelGenerationPartEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelHistoryEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelRelationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelResourceEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelStarEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.ModelTagRelationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDefinitionEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PluginEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PluginLinkEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PluginModelRelationEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PluginResourceEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.TenantEntityImpl;
import com.jalvibex.design.engine.impl.persistence.entity.WorkspaceEntityImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.flowable.common.engine.impl.persistence.entity.Entity;

public class EntityDependencyOrder {
    
    /**
     * Public and static, so callers read it directly; its position in the list is the only
     * ordering data, and INSERT_ORDER is derived from it once at class load.
     */
    public static List<Class<? extends Entity>> DELETE_ORDER = new ArrayList<>();

    /**
     * Assigned only in the static block below, after DELETE_ORDER is complete, so it always holds
     * the same 28 classes.
     */
    public static List<Class<? extends Entity>> INSERT_ORDER;
    
    static {
        // Index 0 of the 28 entries: deleted first, and it becomes index 27 of INSERT_ORDER.
        DELETE_ORDER.add(DesignPrivilegeMappingEntityImpl.class);
        DELETE_ORDER.add(DesignIdentityLinkEntity.class);
        DELETE_ORDER.add(PluginLinkEntityImpl.class);
        DELETE_ORDER.add(ModelGenerationPartEntityImpl.class);
        DELETE_ORDER.add(ModelGenerationEntityImpl.class);
        DELETE_ORDER.add(CustomComponentResourceEntityImpl.class);
        DELETE_ORDER.add(CustomComponentModelRelationEntityImpl.class);
        DELETE_ORDER.add(CustomComponentEntityImpl.class);
        DELETE_ORDER.add(CustomComponentProjectEntityImpl.class);
        DELETE_ORDER.add(ModelHistoryEntityImpl.class);
        DELETE_ORDER.add(PackageRevisionEntityImpl.class);
        DELETE_ORDER.add(ModelRelationEntityImpl.class);
        DELETE_ORDER.add(PluginModelRelationEntityImpl.class);
        DELETE_ORDER.add(ModelTagRelationEntityImpl.class);
        DELETE_ORDER.add(ModelStarEntityImpl.class);
        DELETE_ORDER.add(ModelResourceEntityImpl.class);
        // ModelEntityImpl is deleted after every class added before it, and it is inserted before
        // all of them once the list is reversed.
        DELETE_ORDER.add(ModelEntityImpl.class);
        DELETE_ORDER.add(ModelTagEntityImpl.class);
        DELETE_ORDER.add(DeploymentServerInfoEntityImpl.class);
        DELETE_ORDER.add(DesignClientRegistrationInfoEntityImpl.class);
        DELETE_ORDER.add(WorkspaceEntityImpl.class);
        DELETE_ORDER.add(DesignUserEntityImpl.class);
        DELETE_ORDER.add(PluginResourceEntityImpl.class);
        DELETE_ORDER.add(PluginEntityImpl.class);
        DELETE_ORDER.add(TenantEntityImpl.class);
        DELETE_ORDER.add(PaletteDefinitionEntityImpl.class);
        DELETE_ORDER.add(PaletteResourceEntityImpl.class);
        // Last entry of the delete order, so it is the first class in INSERT_ORDER.
        DELETE_ORDER.add(PaletteDeploymentEntityImpl.class);
        
        // A new list is made so that reversing it leaves DELETE_ORDER in its original order.
        INSERT_ORDER = new ArrayList<>(DELETE_ORDER);
        // Reversing is the only step that derives the insert order, so a new entity class needs
        // just one placement in DELETE_ORDER to get a consistent position in both lists.
        Collections.reverse(INSERT_ORDER);
    }

}
