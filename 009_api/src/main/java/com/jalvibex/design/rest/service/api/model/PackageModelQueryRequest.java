/*
 * Package model query request; it declares no members beyond BaseModelQueryRequest's.
 */
package com.jalvibex.design.rest.service.api.model;

public class PackageModelQueryRequest extends BaseModelQueryRequest {}
