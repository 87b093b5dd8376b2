/*
 * A serializable row of a form layout that holds its columns as a list of untyped property maps;
 * null properties are left out of the JSON.
 */
package com.jalvibex.form.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RowDefinition implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Each map holds one column's properties by name, with no fixed schema, and the list is stored
     * as given.
     */
    protected List<Map<String, Object>> cols;

    public List<Map<String, Object>> getCols() {
        return cols;
    }

    public void setCols(List<Map<String, Object>> cols) {
        this.cols = cols;
    }
}
