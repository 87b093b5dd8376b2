/*
 * Builds a palette deployment step by step. The constructor takes the repository service and the
 * two entity managers from the current command context's engine configuration, then creates an
 * empty deployment entity. Each add method turns its input into bytes and a new resource entity
 * attached to that deployment. The attribute setters write straight to the entity. deploy passes
 * the builder itself to the repository service, which reads the entity and both duplicate flags
 * through the getters.
 */
package com.jalvibex.design.engine.impl.repository;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.impl.palette.PaletteRepositoryServiceImpl;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteDeploymentEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PaletteResourceEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.palette.api.repository.PaletteDeployment;
import com.jalvibex.palette.api.repository.PaletteDeploymentBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.impl.util.IoUtil;
import org.flowable.common.engine.impl.util.ReflectUtil;

/**
 * Collects the resources and attributes of a new palette deployment in a deployment entity. It is
 * created inside a command, since it takes the engine configuration from the command context.
 */
public class PaletteDeploymentBuilderImpl implements PaletteDeploymentBuilder {

    /**
     * Held as the implementation class because deploy(this) is called on it. A configuration that
     * returns another implementation fails the constructor's cast with ClassCastException.
     */
    protected final PaletteRepositoryServiceImpl repositoryService;
    protected final PaletteResourceEntityManager resourceEntityManager;
    protected final PaletteDeploymentEntity deployment;
    protected boolean duplicateFilterEnabled;
    protected boolean refreshCacheIfDuplicate;

    public PaletteDeploymentBuilderImpl() {
        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration();
        this.repositoryService = (PaletteRepositoryServiceImpl) engineConfiguration.getPaletteRepositoryService();
        this.resourceEntityManager = engineConfiguration.getEntityManagers().getPaletteResourceEntityManager();
        // One deployment entity per builder; every add and setter call works on this same
        // instance.
        this.deployment = engineConfiguration.getEntityManagers().getPaletteDeploymentEntityManager().create();
    }

    @Override
    public PaletteDeploymentBuilder addInputStream(String resourceName, InputStream inputStream) {
        // A null stream is rejected with the resource name in the message. Otherwise the whole
        // stream is read into memory before the resource entity is made.
        if (inputStream == null) {
            throw new FlowableIllegalArgumentException("inputStream for resource '" + resourceName + "' is null");
        }
        return addBytes(resourceName, IoUtil.readInputStream(inputStream, resourceName));
    }

    @Override
    public PaletteDeploymentBuilder addClasspathResource(String resource) {
        // try-with-resources closes the stream whether reading works or fails. The classpath path
        // doubles as the resource name, so "palettes/a.palette" keeps its folder part. The
        // not-found error is not an IOException and passes through unchanged, while an
        // IOException, for example from closing, is wrapped unchecked.
        try (InputStream inputStream = ReflectUtil.getResourceAsStream(resource)) {
            if (inputStream == null) {
                throw new FlowableIllegalArgumentException("resource '" + resource + "' not found");
            }
            return addInputStream(resource, inputStream);

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public PaletteDeploymentBuilder addString(String resourceName, String text) {
        // The text is encoded as UTF-8; it must be non-null, since getBytes is called on it.
        return addBytes(resourceName, text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public PaletteDeploymentBuilder addBytes(String resourceName, byte[] bytes) {
        // Each call creates a fresh resource entity with no null check on the bytes. The array is
        // stored as given, not copied.
        PaletteResourceEntity resource = resourceEntityManager.create();
        resource.setName(resourceName);
        resource.setBytes(bytes);
        deployment.addResource(resource);
        return this;
    }

    @Override
    public PaletteDeploymentBuilder name(String name) {
        // Setters write directly to the entity, so a later call replaces an earlier value.
        deployment.setName(name);
        return this;
    }

    @Override
    public PaletteDeploymentBuilder category(String category) {
        deployment.setCategory(category);
        return this;
    }

    @Override
    public PaletteDeploymentBuilder key(String key) {
        deployment.setKey(key);
        return this;
    }

    @Override
    public PaletteDeploymentBuilder tenantId(String tenantId) {
        deployment.setTenantId(tenantId);
        return this;
    }

    @Override
    public PaletteDeploymentBuilder parentDeploymentId(String parentDeploymentId) {
        deployment.setParentDeploymentId(parentDeploymentId);
        return this;
    }

    @Override
    public PaletteDeploymentBuilder enableDuplicateFiltering() {
        // Only recorded here; the repository service reads it through isDuplicateFilterEnabled
        // during deploy.
        this.duplicateFilterEnabled = true;
        return this;
    }

    @Override
    public PaletteDeploymentBuilder refreshCacheIfDuplicate() {
        // Also only recorded; the repository service reads it through isRefreshCacheIfDuplicate.
        this.refreshCacheIfDuplicate = true;
        return this;
    }

    @Override
    public PaletteDeployment deploy() {
        // The service receives the builder, not just the entity, so it can see the duplicate flags
        // along with the deployment.
        return repositoryService.deploy(this);
    }

    /**
     * Returns the live entity the builder has been filling, not a copy.
     */
    public PaletteDeploymentEntity getDeployment() {
        return deployment;
    }

    public boolean isDuplicateFilterEnabled() {
        return duplicateFilterEnabled;
    }

    public boolean isRefreshCacheIfDuplicate() {
        return refreshCacheIfDuplicate;
    }
}
