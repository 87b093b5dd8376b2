/*
 * Plain bean describing one entity exposed through a REST API: its base URL, name, singular and
 * plural labels, create/update/delete flags and field list.
 */
package com.jalvibex.design.rest.service.api.model.generator;

import java.util.LinkedList;
import java.util.List;

public class EntityInfoResponse {

    protected String restApiBaseUrl;
    protected String entityName;
    protected String entityLabel;
    protected String entityLabelPlural;
    /**
     * The three permission flags start true, so an entity allows creating, updating and deleting
     * unless a setter turns one off.
     */
    protected boolean entityCreateable = true;
    protected boolean entityUpdateable = true;
    protected boolean entityDeleteable = true;
    
    /**
     * Starts as an empty list; getFields returns this same list for callers to add to, and
     * setFields stores the given list itself without copying.
     */
    protected List<FieldInfo> fields = new LinkedList<FieldInfo>();

    public String getRestApiBaseUrl() {
        return restApiBaseUrl;
    }

    public void setRestApiBaseUrl(String restApiBaseUrl) {
        this.restApiBaseUrl = restApiBaseUrl;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityLabel() {
        return entityLabel;
    }

    public void setEntityLabel(String entityLabel) {
        this.entityLabel = entityLabel;
    }

    public String getEntityLabelPlural() {
        return entityLabelPlural;
    }

    public void setEntityLabelPlural(String entityLabelPlural) {
        this.entityLabelPlural = entityLabelPlural;
    }

    public boolean isEntityCreateable() {
        return entityCreateable;
    }

    public void setEntityCreateable(boolean entityCreateable) {
        this.entityCreateable = entityCreateable;
    }

    public boolean isEntityUpdateable() {
        return entityUpdateable;
    }

    public void setEntityUpdateable(boolean entityUpdateable) {
        this.entityUpdateable = entityUpdateable;
    }

    public boolean isEntityDeleteable() {
        return entityDeleteable;
    }

    public void setEntityDeleteable(boolean entityDeleteable) {
        this.entityDeleteable = entityDeleteable;
    }

    public List<FieldInfo> getFields() {
        return fields;
    }

    public void setFields(List<FieldInfo> fields) {
        this.fields = fields;
    }
    
    

}
