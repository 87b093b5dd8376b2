/*
 * Read view of one model history entry, linked to its model by id.
 */
package com.jalvibex.design.engine.api.history;

import com.jalvibex.design.engine.api.BaseModel;

import java.util.Date;

public interface ModelHistory extends BaseModel {
  String getModelId();
  Date getRemovalDate();
  String getTagsJson();
}
