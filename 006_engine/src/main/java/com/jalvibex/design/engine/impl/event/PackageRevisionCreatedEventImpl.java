/*
 * Event of type PACKAGE_REVISION_CREATED that pairs a package model with a package revision, both
 * fixed at construction. Here getRevision returns a PackageRevision, where the app revision event
 * returns an AppRevision.
 */
package com.jalvibex.design.engine.impl.event;

import com.jalvibex.design.engine.api.event.DesignEventType;
import com.jalvibex.design.engine.api.event.PackageRevisionCreatedEvent;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.runtime.Model;

import org.flowable.common.engine.impl.event.FlowableEventImpl;

public class PackageRevisionCreatedEventImpl extends FlowableEventImpl implements PackageRevisionCreatedEvent {
    
    protected final Model packageModel;
    protected final PackageRevision revision;

    public PackageRevisionCreatedEventImpl(Model packageModel, PackageRevision revision) {
        super(DesignEventType.PACKAGE_REVISION_CREATED);
        this.packageModel = packageModel;
        this.revision = revision;
    }

    @Override
    public Model getPackageModel() {
        return packageModel;
    }

    @Override
    public PackageRevision getRevision() {
        return revision;
    }

}
