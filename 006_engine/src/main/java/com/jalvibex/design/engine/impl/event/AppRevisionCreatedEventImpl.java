/*
 * Deprecated event of type APP_REVISION_CREATED that pairs an app model with an app revision; both
 * are fixed at construction.
 */
package com.jalvibex.design.engine.impl.event;

import com.jalvibex.design.engine.api.event.AppRevisionCreatedEvent;
import com.jalvibex.design.engine.api.event.DesignEventType;
import com.jalvibex.design.engine.api.history.AppRevision;
import com.jalvibex.design.engine.api.runtime.Model;

import org.flowable.common.engine.impl.event.FlowableEventImpl;

@Deprecated
public class AppRevisionCreatedEventImpl extends FlowableEventImpl implements AppRevisionCreatedEvent {
    
    protected final Model appModel;
    /**
     * Typed as AppRevision, whereas the package revision event holds a PackageRevision.
     */
    protected final AppRevision revision;

    public AppRevisionCreatedEventImpl(Model appModel, AppRevision revision) {
        super(DesignEventType.APP_REVISION_CREATED);
        this.appModel = appModel;
        this.revision = revision;
    }

    @Override
    public Model getAppModel() {
        return appModel;
    }

    @Override
    public AppRevision getRevision() {
        return revision;
    }

}
