/*
 * String names for three kinds of model resource file: template, document and knowledge.
 */
package com.jalvibex.design.engine.api;

public interface ModelResourceTypes {

    String TEMPLATE_FILE = "template-file";

    String DOCUMENT_FILE = "document-file";

    String KNOWLEDGE_FILE = "knowledge-file";

}
