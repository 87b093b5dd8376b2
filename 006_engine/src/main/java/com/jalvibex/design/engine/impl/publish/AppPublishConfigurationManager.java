/*
 * Declares one method that creates a query over app publish configurations.
 */
package com.jalvibex.design.engine.impl.publish;

import com.jalvibex.design.engine.api.runtime.AppPublishConfigurationQuery;

public interface AppPublishConfigurationManager {

    AppPublishConfigurationQuery createAppPublishConfigurationQuery();

}
