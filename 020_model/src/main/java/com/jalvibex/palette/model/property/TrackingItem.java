package com.jalvibex.palette.model.property;

import java.util.ArrayList;
import java.util.List;

/**
 * A tracking entry of a property. The any-items list stays null until the first add.
 */
public class TrackingItem {

    protected String id;
    protected String label;
    protected List<TrackingAnyItem> any;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public List<TrackingAnyItem> getAny() {
        return any;
    }

    public void addTrackingAnyItem(TrackingAnyItem trackingAnyItem) {
        if (any == null) {
            any = new ArrayList<>();
        }
        any.add(trackingAnyItem);
    }
}
