/*
 * Deletes one package revision by id. It rejects a null or empty id, loads the revision through
 * its entity manager, throws a not-found exception when none exists, and deletes the loaded
 * entity.
 */
package com.jalvibex.design.engine.impl.cmd;

import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntity;
import com.jalvibex.design.engine.impl.persistence.entity.PackageRevisionEntityManager;
import com.jalvibex.design.engine.impl.util.CommandContextUtil;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.FlowableIllegalArgumentException;
import org.flowable.common.engine.api.FlowableObjectNotFoundException;
import org.flowable.common.engine.impl.interceptor.Command;
import org.flowable.common.engine.impl.interceptor.CommandContext;

public class DeletePackageRevisionByIdCmd implements Command<Void> {

    /**
     * Final and stored unchecked by the constructor, so validation happens only in execute.
     */
    protected final String packageRevisionId;

    public DeletePackageRevisionByIdCmd(String packageRevisionId) {
        this.packageRevisionId = packageRevisionId;
    }

    @Override
    public Void execute(CommandContext commandContext) {
        // null and "" are both rejected before the entity manager is looked up.
        if (StringUtils.isEmpty(packageRevisionId)) {
            throw new FlowableIllegalArgumentException("packageRevisionId is empty");
        }
        PackageRevisionEntityManager revisionEntityManager = CommandContextUtil.getPackageRevisionEntityManager(commandContext);
        // Loading first means a missing revision ends in an exception typed as PackageRevision
        // rather than reaching delete.
        PackageRevisionEntity packageRevision = revisionEntityManager.findById(packageRevisionId);
        if (packageRevision == null) {
            throw new FlowableObjectNotFoundException("Package Revision with id " + packageRevisionId + " does not exist", PackageRevision.class);
        }
        // The entity returned by findById is passed to delete.
        revisionEntityManager.delete(packageRevision);
        return null;
    }
}
