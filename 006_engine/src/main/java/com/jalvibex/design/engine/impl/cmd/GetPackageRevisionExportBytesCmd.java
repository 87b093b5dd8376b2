/*
 * Returns the export bytes stored with a package revision. The revision is loaded through the
 * lookup that includes its export bytes, so the bytes are present on the returned entity. An empty
 * id or an unknown revision raises an error instead of returning null.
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

public class GetPackageRevisionExportBytesCmd implements Command<byte[]> {

    protected final String packageRevisionId;

    public GetPackageRevisionExportBytesCmd(String packageRevisionId) {
        this.packageRevisionId = packageRevisionId;
    }

    @Override
    public byte[] execute(CommandContext commandContext) {
        // Rejects null and empty ids before the entity manager is asked.
        if (StringUtils.isEmpty(packageRevisionId)) {
            throw new FlowableIllegalArgumentException("packageRevisionId is empty");
        }

        PackageRevisionEntityManager revisionEntityManager = CommandContextUtil.getPackageRevisionEntityManager(commandContext);
        // The plain id lookup is not used here; this variant is the one named for loading the
        // export bytes along with the revision.
        PackageRevisionEntity packageRevision = revisionEntityManager.findByIdWithExportBytes(packageRevisionId);
        if (packageRevision == null) {
            // The error is typed with the PackageRevision API class so callers can tell which kind
            // of object was missing.
            throw new FlowableObjectNotFoundException("Package Revision with id " + packageRevisionId + " does not exist", PackageRevision.class);
        }

        return packageRevision.getExportBytes();
    }
}
