/*
 * Carries a template preview outcome to the REST client. One text field holds either the rendered
 * template or the error message, and a flag tells which. The static factories set both fields
 * together, and null text is left out of the JSON.
 */
package com.jalvibex.design.rest.service.api.model.query;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "QueryPreviewResponse", description = "Response for a query preview")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class QueryTemplatePreviewResponse {
    
    /**
     * On failure this holds the exception message, which may be null and is then omitted from the
     * JSON.
     */
    @ApiModelProperty(value = "The preview result. Depending on the processingFailed flag this can be the error or the processed template", required = true)
    protected String previewResult;
    
    @ApiModelProperty(value = "Whether the processing was successful", required = true)
    protected boolean processingFailed;

    public String getPreviewResult() {
        return previewResult;
    }

    public void setPreviewResult(String previewResult) {
        this.previewResult = previewResult;
    }

    public boolean isProcessingFailed() {
        return processingFailed;
    }

    public void setProcessingFailed(boolean processingFailed) {
        this.processingFailed = processingFailed;
    }
    
    public static QueryTemplatePreviewResponse successful(String previewResult) {
        QueryTemplatePreviewResponse response = new QueryTemplatePreviewResponse();
        response.setProcessingFailed(false);
        response.setPreviewResult(previewResult);
        
        return response;
    }
    
    /**
     * Used for any parse or render error, with the exception message as the result text.
     */
    public static QueryTemplatePreviewResponse failed(String failureMessage) {
        QueryTemplatePreviewResponse response = new QueryTemplatePreviewResponse();
        response.setProcessingFailed(true);
        response.setPreviewResult(failureMessage);
        
        return response;
    }
}
