/*
 * Looks up models by key along a chain of workspaces, and picks free keys. Lookups try the given
 * workspace, then the shared workspace its provider maps it to, then the system workspace. They
 * stop at the first hit and return null when all three miss. The key finder strips a trailing
 * number and tries rising suffixes until no model of that type in that workspace holds the key.
 */
package com.jalvibex.design.engine.impl.util;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.management.Workspace;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntityManager;

import java.util.List;

public class ModelUtil {

    public static Model findModelForWorkspace(String modelKey, ModelType modelType, String workspaceId, DesignEngineConfiguration configuration) {
        ModelEntity model = configuration.getEntityManagers().getModelEntityManager()
                .findModelByKeyTypeAndWorkspaceId(modelKey, modelType, workspaceId);

        if (model == null) {
            Workspace sharedWorkspace = configuration.getSharedWorkspaceProvider().findSharedWorkspaceForWorkspaceId(workspaceId);
            // The fallback runs only when the mapped workspace differs from the requested one.
            // This compare is case-sensitive, while the system check below ignores case.
            if (sharedWorkspace != null && !sharedWorkspace.getId().equals(workspaceId)) {
                model = configuration.getEntityManagers().getModelEntityManager()
                        .findModelByKeyTypeAndWorkspaceId(modelKey, modelType, sharedWorkspace.getId());
            }
        }

        if (model == null) {
            Workspace systemWorkspace = configuration.getSystemWorkspaceProvider().findSystemWorkspaceForWorkspaceId(workspaceId);
            if (systemWorkspace != null && !systemWorkspace.getId().equalsIgnoreCase(workspaceId)) {
                model = configuration.getEntityManagers().getModelEntityManager()
                        .findModelByKeyTypeAndWorkspaceId(modelKey, modelType, systemWorkspace.getId());
            }
        }

        return model;
    }

    public static Model findModelWithTypesForWorkspace(String modelKey, List<ModelType> modelTypes, ModelType actualModelType, String workspaceId, DesignEngineConfiguration configuration) {
        ModelEntity model = null;
        List<ModelEntity> models = configuration.getEntityManagers().getModelEntityManager()
                .findModelByKeyTypesAndWorkspaceId(modelKey, modelTypes, workspaceId);
        // A model of actualModelType is preferred, the last such match winning; otherwise the
        // first result of any listed type is kept. With results cmmn, bpmn and actualModelType
        // bpmn, the bpmn model is returned; with actualModelType form, the cmmn one is.
        for (ModelEntity modelEntity : models) {
            if (modelEntity.getModelType() == actualModelType) {
                model = modelEntity;
            } else {
                if (model == null) {
                    model = modelEntity;
                }
            }
        }

        if (model == null) {
            Workspace sharedWorkspace = configuration.getSharedWorkspaceProvider().findSharedWorkspaceForWorkspaceId(workspaceId);
            if (sharedWorkspace != null && !sharedWorkspace.getId().equals(workspaceId)) {
                // The fallback workspaces are searched for actualModelType alone, not for the
                // whole type list.
                model = configuration.getEntityManagers().getModelEntityManager()
                        .findModelByKeyTypeAndWorkspaceId(modelKey, actualModelType, sharedWorkspace.getId());
            }
        }

        if (model == null) {
            Workspace systemWorkspace = configuration.getSystemWorkspaceProvider().findSystemWorkspaceForWorkspaceId(workspaceId);
            if (systemWorkspace != null && !systemWorkspace.getId().equalsIgnoreCase(workspaceId)) {
                model = configuration.getEntityManagers().getModelEntityManager()
                        .findModelByKeyTypeAndWorkspaceId(modelKey, actualModelType, systemWorkspace.getId());
            }
        }

        return model;
    }

    public static String findNewKey(String existingKey, ModelType modelType, String workspaceId, ModelEntityManager modelEntityManager) {
        char[] characters = existingKey.toCharArray();
        StringBuilder sb = new StringBuilder();
        // Digits are collected from the end backwards, so they are reversed before parsing.
        for (int i = characters.length - 1; i >= 0; i--) {
            char character = characters[i];
            if (!Character.isDigit(character)) {
                break;
            }
            sb.append(character);
        }
        int counter = 0;
        if (sb.length() > 0) {
            // For order12, the counter is 12 and the base is order, so order13 is tried first. A
            // digit run too long for an int makes parseInt throw NumberFormatException, and a key
            // of only digits leaves an empty base.
            counter = Integer.parseInt(sb.reverse().toString());
            existingKey = existingKey.substring(0, existingKey.length() - sb.length());
        }

        ModelEntity existingModel = null;
        // Each taken key costs one lookup, and the loop ends at the first key that is free.
        do {
            counter++;
            // The counter is appended to the key without its trailing digits, so "order" yields
            // "order1" first, if that key is free.
            existingModel = modelEntityManager.findModelByKeyTypeAndWorkspaceId(existingKey + counter, modelType, workspaceId);
        } while (existingModel != null);

        return existingKey + counter;
    }
}
