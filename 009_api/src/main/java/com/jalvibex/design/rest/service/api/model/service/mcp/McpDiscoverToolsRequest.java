/*
 * Discovery request that adds no fields to the base request's URL and headers.
 */
package com.jalvibex.design.rest.service.api.model.service.mcp;

public class McpDiscoverToolsRequest extends McpBaseRequest {

}
