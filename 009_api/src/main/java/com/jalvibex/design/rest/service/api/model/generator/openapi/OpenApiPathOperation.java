/*
 * Pairs an HTTP method name and a path with the Swagger Operation declared for them, so each
 * operation of an OpenAPI path can be handled as its own object. The static toPathOperations
 * splits one PathItem into these pairs, and each instance then exposes the three values read-only.
 */
package com.jalvibex.design.rest.service.api.model.generator.openapi;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;

import java.util.LinkedList;
import java.util.List;

import org.flowable.common.engine.api.FlowableIllegalArgumentException;

public class OpenApiPathOperation {

    protected final String httpMethod;
    protected final Operation operation;
    protected final String path;


    /**
     * Only the operation is checked: a null operation throws FlowableIllegalArgumentException
     * naming the path, while httpMethod and path are stored as given.
     */
    public OpenApiPathOperation(String httpMethod, String path, Operation operation) {
        if (operation == null) {
            throw new FlowableIllegalArgumentException("Operation must not be null for " + path);
        }
        this.httpMethod = httpMethod;
        this.path = path;
        this.operation = operation;
    }

    /**
     * Checks the PathItem's slots in the fixed order GET, DELETE, PUT, POST, PATCH, OPTIONS, HEAD,
     * so a path defining POST and GET yields GET first; a PathItem with none of these set gives an
     * empty list.
     */
    public static List<OpenApiPathOperation> toPathOperations(String path, PathItem openApiPathItem) {
        List<OpenApiPathOperation> pathOperations = new LinkedList<>();
        if (openApiPathItem.getGet() != null) {
            pathOperations.add(new OpenApiPathOperation("GET", path, openApiPathItem.getGet()));
        }
        if (openApiPathItem.getDelete() != null) {
            pathOperations.add(new OpenApiPathOperation("DELETE", path, openApiPathItem.getDelete()));
        }
        if (openApiPathItem.getPut() != null) {
            pathOperations.add(new OpenApiPathOperation("PUT", path, openApiPathItem.getPut()));
        }
        if (openApiPathItem.getPost() != null) {
            pathOperations.add(new OpenApiPathOperation("POST", path, openApiPathItem.getPost()));
        }
        if (openApiPathItem.getPatch() != null) {
            pathOperations.add(new OpenApiPathOperation("PATCH", path, openApiPathItem.getPatch()));
        }
        if (openApiPathItem.getOptions() != null) {
            pathOperations.add(new OpenApiPathOperation("OPTIONS", path, openApiPathItem.getOptions()));
        }
        if (openApiPathItem.getHead() != null) {
            pathOperations.add(new OpenApiPathOperation("HEAD", path, openApiPathItem.getHead()));
        }

        return pathOperations;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public Operation getOperation() {
        return operation;
    }

    public String getPath() {
        return path;
    }

    /**
     * Gives the method and path joined by a space, for example "GET /pets".
     */
    @Override
    public String toString() {
        return httpMethod + " " + path;
    }
}
