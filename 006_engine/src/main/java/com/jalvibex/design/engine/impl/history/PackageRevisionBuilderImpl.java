/*
 * Creates a package revision: a snapshot of a package model's exported content stored under a key
 * that is unique within that package. The setters validate eagerly and store values. create() runs
 * this same object as a command, so execute does its work inside the command executor's context.
 * execute checks the required fields, loads and checks the package model, rejects a key already
 * used for that package, and fills a new revision entity. It then exports the package to zip
 * bytes, inserts the entity and dispatches the app and package revision created events, in that
 * order.
 */
package com.jalvibex.design.engine.impl.history;

import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.PackageType;
import com.jalvibex.design.engine.api.history.AppRevision;
import com.jalvibex.design.engine.api.history.AppRevisionBuilder;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.api.runtime.ModelExportResult;
import com.jalvibex.design.engine.api.runtime.PackageExporter;
import com.jalvibex.design.engine.impl.event.DesignEventBuilder;
import com.jalvibex.design.engine.impl.exception.FlowableConflictException;
import com.jalvibex.design.engine.impl.persistence.entity.ModelEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;
import com.jalvibex.design.engine.impl.util.ExportUtil;

import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableException;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;
import org.flowable.common.engine.impl.interceptor.CommandExecutor;

public class PackageRevisionBuilderImpl implements AppRevisionBuilder, Command<AppRevision> {

    /**
     * A key may contain only letters, digits, underscore, hyphen, dot and plus. For example,
     * "release-1.0+b_2" matches, but "v 1" fails because of the space.
     */
    private static final Pattern KEY_PATTERN = Pattern.compile("^[a-zA-Z0-9_\\-.+]+$");

    protected final CommandExecutor commandExecutor;
    protected String packageModelId;
    protected String key;
    protected String description;
    protected Collection<ModelType> modelTypes;

    public PackageRevisionBuilderImpl(CommandExecutor commandExecutor) {
        this.commandExecutor = commandExecutor;
    }

    @Override
    public PackageRevisionBuilderImpl appModelId(String appModelId) {
        // Kept for the deprecated API; the app model id is treated as a package model id, with the
        // same validation.
        return packageModelId(appModelId);
    }

    @Override
    public PackageRevisionBuilderImpl packageModelId(String packageModelId) {
        if (StringUtils.isEmpty(packageModelId)) {
            throw new FlowableIllegalArgumentException("packageModelId is empty");
        }
        this.packageModelId = packageModelId;
        return this;
    }

    @Override
    public PackageRevisionBuilderImpl key(String key) {
        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("key is empty");
        }

        // Runs after the empty check, so an empty key gets the "key is empty" message instead of
        // the pattern message.
        if (!KEY_PATTERN.matcher(key).matches()) {
            throw new FlowableIllegalArgumentException(
                    "key is not valid. A valid key is an alphanumeric string that may also contain the following characters: _ - + .");
        }

        this.key = key;
        return this;
    }

    @Override
    public PackageRevisionBuilderImpl description(String description) {
        // Not validated, so it may be null and is stored as given.
        this.description = description;
        return this;
    }

    @Override
    public PackageRevisionBuilderImpl modelTypes(Collection<ModelType> modelTypes) {
        // Null and empty are both rejected. As a result, this field is non-null only after a
        // successful call here.
        if (modelTypes == null || modelTypes.isEmpty()) {
            throw new FlowableIllegalArgumentException("modelTypes is empty");
        }

        this.modelTypes = modelTypes;
        return this;
    }

    @Override
    public AppRevision create() {
        // The executor calls back into execute with a CommandContext; calling execute directly
        // needs a context to be supplied.
        return commandExecutor.execute(this);
    }

    @Override
    public AppRevision execute(CommandContext commandContext) {
        // Checked again here because the setters may never have been called, which leaves these
        // fields null.
        if (StringUtils.isEmpty(packageModelId)) {
            throw new FlowableIllegalArgumentException("packageModelId has to be provided");
        }

        if (StringUtils.isEmpty(key)) {
            throw new FlowableIllegalArgumentException("key has to be provided");
        }

        DesignEngineConfiguration engineConfiguration = CommandContextUtil.getDesignEngineConfiguration(commandContext);

        ModelEntity packageModel = engineConfiguration.getEntityManagers().getModelEntityManager().findById(packageModelId);
        // A model that fails PackageType.isPackageModel is reported as not found, so a revision
        // can never attach to a model of another type.
        if (!PackageType.isPackageModel(packageModel)) {
            throw new FlowableObjectNotFoundException("Package model with id " + packageModelId + " does not exist", Model.class);
        }

        PackageRevisionEntityManager revisionEntityManager = engineConfiguration.getEntityManagers().getPackageRevisionEntityManager();

        // The key must be unique per package model only; the same key can exist under a different
        // package.
        PackageRevisionEntity existingRevision = revisionEntityManager.findPackageRevisionByPackageModelIdAndRevisionKey(packageModelId, key);
        if (existingRevision != null) {
            throw new FlowableConflictException("Package Revision with key " + key + " already exists for " + packageModel.getModelType() + " "
                    + packageModel.getKey() + " in the " + packageModel.getWorkspaceKey() + " workspace");
        }

        PackageRevisionEntity revision = revisionEntityManager.create();
        revision.setPackage(packageModel);
        // Uses the command context clock instead of system time, so a clock set on the engine
        // controls the timestamp.
        revision.setCreated(commandContext.getClock().getCurrentTime());
        // Records the user id bound to the current thread by Authentication, if any.
        revision.setCreatedBy(Authentication.getAuthenticatedUserId());
        revision.setKey(key);
        revision.setDescription(description);

        PackageExporter packageExporter = engineConfiguration.getModelService().createPackageExporter().packageId(packageModelId);
        // When no types were set, the exporter runs with its own defaults; the setter never allows
        // an empty collection here.
        if (modelTypes != null) {
            packageExporter.modelTypes(modelTypes);
        }
        ModelExportResult exportResult = packageExporter.export();

        // The whole package is zipped in memory before the insert. If export fails, the lambda
        // turns the failure e into the thrown FlowableException, and no insert happens in this
        // method.
        byte[] exportBytes = ExportUtil.exportAsZipBytes(exportResult,
                e -> new FlowableException("Failed to generate app revision export bytes"));
        revision.setExportBytes(exportBytes);

        revisionEntityManager.insert(revision);

        // Both events are sent for the same revision, app first and then package, so listeners for
        // either event type see the creation.
        engineConfiguration.getEventDispatcher().dispatchEvent(
                DesignEventBuilder.createAppRevisionCreatedEvent(packageModel, revision), "cfg.designEngine");

        engineConfiguration.getEventDispatcher().dispatchEvent(
                DesignEventBuilder.createPackageRevisionCreatedEvent(packageModel, revision), "cfg.designEngine");

        return revision;
    }
}
