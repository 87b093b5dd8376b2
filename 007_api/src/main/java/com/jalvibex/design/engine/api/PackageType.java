/*
 * Marks the model types that act as packages, app and plugin, each holding its ModelType. The
 * static EnumMap maps those types back for from and isPackageModel, so any type missing from it is
 * not a package.
 */
package com.jalvibex.design.engine.api;

import java.util.EnumMap;
import java.util.Map;

public enum PackageType {

    app(ModelType.app),
    plugin(ModelType.plugin);

    private static final Map<ModelType, PackageType> MODEL_TYPE_TO_PACKAGE_TYPE;

    static {
        MODEL_TYPE_TO_PACKAGE_TYPE = new EnumMap<>(ModelType.class);
        MODEL_TYPE_TO_PACKAGE_TYPE.put(ModelType.app, PackageType.app);
        MODEL_TYPE_TO_PACKAGE_TYPE.put(ModelType.plugin, PackageType.plugin);
    }

    private final ModelType modelType;

    PackageType(ModelType modelType) {
        this.modelType = modelType;
    }

    public ModelType modelType() {
        return modelType;
    }

    public boolean matches(BaseModel model) {
        return model != null && matches(model.getModelType());
    }

    /**
     * Defers to ModelType.matches, so app.matches((ModelType) null) is false because a null type
     * counts as bpmn.
     */
    public boolean matches(ModelType modelType) {
        return this.modelType.matches(modelType);
    }

    public static boolean isPackageModel(BaseModel model) {
        if (model == null) {
            return false;
        }
        return isPackageModel(model.getModelType());
    }

    public static boolean isPackageModel(ModelType modelType) {
        return modelType != null && MODEL_TYPE_TO_PACKAGE_TYPE.containsKey(modelType);
    }

    /**
     * Returns null for a type that is not a package, for example from(ModelType.bpmn).
     */
    public static PackageType from(ModelType modelType) {
        return MODEL_TYPE_TO_PACKAGE_TYPE.get(modelType);
    }
}
