/*
 * Request options for a package export: two exclusion flags and an optional filter of model types,
 * read by the export endpoint and applied to the package exporter.
 */
package com.jalvibex.design.rest.service.api.model.export;

import com.jalvibex.design.engine.api.ModelType;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Collection;

@ApiModel(description = "Request that is used for exporting a package")
public class ExportPackageRequest {
    
    /**
     * False by default, so child references are kept unless the request asks otherwise.
     */
    @ApiModelProperty(value = "Whether the references of the children should be excluded when exporting the package.")
    protected boolean excludeChildReferences;
    
    @ApiModelProperty(value = "Whether package documents of the package should be excluded when exporting the package.")
    protected boolean excludePackageDocuments;
    
    /**
     * Null or empty means no filter: the export endpoint only passes a non-empty collection on to
     * the exporter.
     */
    @ApiModelProperty(value = "The model types that should be exported")
    protected Collection<ModelType> modelTypes;

    public boolean isExcludeChildReferences() {
        return excludeChildReferences;
    }

    public void setExcludeChildReferences(boolean excludeChildReferences) {
        this.excludeChildReferences = excludeChildReferences;
    }

    public boolean isExcludePackageDocuments() {
        return excludePackageDocuments;
    }

    public void setExcludePackageDocuments(boolean excludePackageDocuments) {
        this.excludePackageDocuments = excludePackageDocuments;
    }

    public Collection<ModelType> getModelTypes() {
        return modelTypes;
    }

    public void setModelTypes(Collection<ModelType> modelTypes) {
        this.modelTypes = modelTypes;
    }
}
