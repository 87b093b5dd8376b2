/*
 * Static factories for the design engine's event objects. Each one passes its arguments straight
 * to the matching event constructor. The app revision factory is deprecated, like the event it
 * builds.
 */
package com.jalvibex.design.engine.impl.event;

import com.jalvibex.design.engine.api.event.AppPublishedEvent;
import com.jalvibex.design.engine.api.event.AppRevisionCreatedEvent;
import com.jalvibex.design.engine.api.event.PackageRevisionCreatedEvent;
import com.jalvibex.design.engine.api.history.AppRevision;
import com.jalvibex.design.engine.api.history.PackageRevision;
import com.jalvibex.design.engine.api.runtime.Model;

public class DesignEventBuilder {

    /**
     * No argument is checked, so null values end up in the event and come back from its getters.
     */
    public static AppPublishedEvent createAppPublishedEvent(Model appModel, byte[] appByteContents, String deploymentUrl, PackageRevision revision) {
        return new AppPublishedEventImpl(appModel, appByteContents, deploymentUrl, revision);
    }
    
    @Deprecated
    public static AppRevisionCreatedEvent createAppRevisionCreatedEvent(Model appModel, AppRevision appRevision) {
        return new AppRevisionCreatedEventImpl(appModel, appRevision);
    }
    
    public static PackageRevisionCreatedEvent createPackageRevisionCreatedEvent(Model packageModel, PackageRevision packageRevision) {
        return new PackageRevisionCreatedEventImpl(packageModel, packageRevision);
    }
}
