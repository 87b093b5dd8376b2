package com.jalvibex.design.engine.api.runtime;

/**
 * Fluent deletion builder for a <b>single</b> {@code modelId}, or a package's {@code packageId}.
 */
public interface ModelDeleteBuilder {

    /**
     * Set either modelId or packageId. The builder targets a single model or one package.
     */
    ModelDeleteBuilder modelId(String modelId);

    ModelDeleteBuilder packageId(String packageId);

    /**
     * Also deletes the child models of the model being deleted.
     */
    ModelDeleteBuilder deleteChildModels();

    /**
     * Also undeploys the deployed app.
     */
    ModelDeleteBuilder undeployApp();

    /**
     * The key of the configuration used for undeploying.
     */
    ModelDeleteBuilder undeployConfiguration(String configurationKey);

    /**
     * Executes the deletion.
     */
    void delete();
}
