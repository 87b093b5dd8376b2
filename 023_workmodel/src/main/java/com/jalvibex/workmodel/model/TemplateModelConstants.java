/*
 * Holds the prefix that tells a file resource id apart from other content resources.
 */
package com.jalvibex.workmodel.model;

public interface TemplateModelConstants {

    String TEMPLATE_FILE_RESOURCE_PREFIX = "template-file:";
}
