/*
 * One constant giving the string value of the data-object data model type.
 */
package com.jalvibex.form.model;

public interface FormDataModelTypes {

    String DATA_OBJECT = "dataObject";
}
