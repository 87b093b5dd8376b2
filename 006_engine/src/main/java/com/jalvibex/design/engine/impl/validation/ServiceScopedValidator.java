/*
 * Validates a service model's JSON node and adds each finding to the context without stopping
 * early. The model must have a non-empty operations array. Each operation then gets checks chosen
 * by the model's type, compared case-insensitively: REST needs a method and either a URL or a
 * model-level baseUrl, plus optional authorization and request/response handler checks, while
 * expression needs a valid backend expression. A parameter warning follows for each operation, and
 * then the model-level REST or MCP settings are checked. The helper methods read sub-nodes and
 * report against the reference string they are given.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.validation.ValidationType;

import org.apache.commons.lang3.StringUtils;

public class ServiceScopedValidator extends BaseScopedValidator {
	
	private static final String VALIDATION_SET_NAME = "flowable-platform-service-validation";
	
	/**
	 * These are the values the model's type field is compared against, case-insensitively.
	 */
	public static final String TYPE_REST = "REST";
	public static final String TYPE_EXPRESSION = "expression";
	public static final String TYPE_MCP = "mcp";
	
	@Override
	public void validate(ScopedModelValidator.ValidationContext context) {
		JsonNode modelNode = context.getNode();
		// asText(null) returns null for a missing type, so no type-specific branch below matches
		// and only the generic checks run.
		String type = modelNode.path("type").asText(null);
		
		JsonNode rootConfigNode = modelNode.path("config");
		String baseUrl = getStringValue("baseUrl", rootConfigNode);
		
		JsonNode operationArray = null;
		// hasNonNull treats an explicit JSON null like an absent field; both of these, and an
		// empty array, produce the single noOperations error and skip the per-operation checks.
		if (modelNode.hasNonNull("operations")) {
		  operationArray = modelNode.get("operations");
		}
		
		if (operationArray == null || operationArray.isEmpty()) {
		  context.addValidation(createValidationDto("noOperations", "No operations",
		  		"No operations found in the service model", context, ValidationType.ERROR));
		  
		} else {
			 // Validate each available operation
			
			JsonNode globalOutputParameters = modelNode.path("outputParameters");
			// size is 0 for a missing node. Model-level output parameters are added to every
			// operation's count below, so a single global output suppresses the no-parameter
			// warning for all operations.
			int numGlobalOutputParameters = globalOutputParameters.size();
			
			for (JsonNode operationNode : operationArray) {
				JsonNode configNode = operationNode.path("config");
								
				// Type specific validation on operation level
				if (TYPE_REST.equalsIgnoreCase(type)) {
					// HTTP Method is required
					String method = getStringValue("method", configNode);
					// isEmpty is used rather than isBlank, so a method made only of whitespace
					// passes.
					if (StringUtils.isEmpty(method)) {
					  context.addValidation(createValidationDto("missingOperationMethod", getOperationReference(operationNode),
					  		"No method configured for operation", context, ValidationType.ERROR));
					}

					// URL or baseUrl are mandatory
					String url = getStringValue("url", configNode);
					// The operation URL may be empty only when the model config has a baseUrl. For
					// example, a baseUrl with no operation url gives no error, while both empty
					// gives missingOperationUrl.
					if (StringUtils.isEmpty(url) && StringUtils.isEmpty(baseUrl)) {
					  context.addValidation(createValidationDto("missingOperationUrl", getOperationReference(operationNode),
					  		"No url configured for operation, and no base url is defined as well", context, ValidationType.ERROR));
					}
					
					if (configNode != null) {
		        if (configNode.hasNonNull("authorization")) {
		          // Operation-level authorization and handlers use the same helpers as the
		          // model-level checks further down, but with the operation's reference, so each
		          // problem is reported where it is configured.
		          validateAuthorization(configNode, context, getOperationReference(operationNode));
		        }
						
						if (configNode.hasNonNull("httpRequestHandler")) {
							validateHttpRequestHandler(configNode, context, getOperationReference(operationNode));
		        }
						
						if (configNode.hasNonNull("httpResponseHandler")) {
							validateHttpResponseHandler(configNode, context, getOperationReference(operationNode));
		        }
					}
					
					
				} else if (TYPE_EXPRESSION.equalsIgnoreCase(type)) {
					// isBlank is used here, so an expression made only of whitespace counts as
					// missing; ValidationUtils checks the syntax only once something non-blank is
					// present.
					String expression = configNode.path("expression").asText(null);
					if (StringUtils.isBlank(expression)) {
						context.addValidation(createValidationDto("missingOperationExpression", getOperationReference(operationNode), 
								"No expression configured for operation.", context, ValidationType.ERROR));
					} else if (!ValidationUtils.isExpression(expression)) {
						context.addValidation(createValidationDto("invalidOperationExpression", getOperationReference(operationNode), 
								"The expression is not a valid backend expression.", context, ValidationType.ERROR));
					}
				}
				
				// At least one in or out parameter is good practice.
				JsonNode inputParameters = operationNode.path("inputParameters");
				JsonNode outputParameters = operationNode.path("outputParameters");
				
				int numInputParameters = inputParameters.size();
				int numOutputParameters = outputParameters.size();
				// Example: 0 inputs, 0 outputs and 0 global outputs give the warning unless the
				// model has a textual referenceKey, and any single parameter in that sum
				// suppresses it. This check runs for every type, including unrecognised ones.
				if ((numInputParameters + numOutputParameters + numGlobalOutputParameters) == 0 && modelNode.path("referenceKey").isTextual() == false) {
					context.addValidation(createValidationDto("warningNoInOutParameters", getOperationReference(operationNode), 
							"There are no input and output parameters for operation " + getOperationIdentifier(operationNode) + ".", context, 
							ValidationType.WARNING));
				}
			}
		}
		
		// Model-level settings are checked whether or not operations were found, so a model with
		// no operations can report both kinds of error.
		if (TYPE_REST.equalsIgnoreCase(type)) {
			// Authorization
			if (rootConfigNode.hasNonNull("authorization")) {
				validateAuthorization(rootConfigNode, context, "REST Settings");
			}

			// Request / response handler
			if (rootConfigNode.hasNonNull("httpRequestHandler")) {
				validateHttpRequestHandler(rootConfigNode, context, "Request / Response Handlers");
			}

			if (rootConfigNode.hasNonNull("httpResponseHandler")) {
				validateHttpResponseHandler(rootConfigNode, context, "Request / Response Handlers");
			}
		
		} else if (TYPE_MCP.equalsIgnoreCase(type)) {
			String mcpUrl = getStringValue("url", rootConfigNode);
			if (StringUtils.isEmpty(mcpUrl)) {
			  context.addValidation(createValidationDto("missingMcpUrl", "MCP Settings",
			  		"No URL configured for MCP service", context, ValidationType.ERROR));
			}
			
			if (rootConfigNode.hasNonNull("authentication")) {
				// Reached only with a non-null authentication node, which
				// validateMcpAuthentication reads directly.
				validateMcpAuthentication(rootConfigNode.get("authentication"), context, "MCP Settings");
			}
		}
	}
	
	/**
	 * Callers invoke this only after hasNonNull on authorization, so get returns a real node.
	 * Bearer takes precedence over basic: when both are present, basic is never inspected. A
	 * bearer token is checked only when it has a non-null type, and a type other than default,
	 * secret or oauth2Client adds nothing.
	 */
	protected void validateAuthorization(JsonNode elementNode, ScopedModelValidator.ValidationContext context, String reference) {
		JsonNode authorizationNode = elementNode.get("authorization");
		if (authorizationNode.hasNonNull("bearer")) {
			JsonNode bearerNode = authorizationNode.get("bearer");
			if (bearerNode.hasNonNull("token") && bearerNode.get("token").hasNonNull("type")) {
				JsonNode tokenNode = bearerNode.get("token");
				String tokenType = getStringValue("type", tokenNode);
				String tokenValue = getStringValue("value", tokenNode);
				
				if ("default".equalsIgnoreCase(tokenType)) {
				  if (StringUtils.isEmpty(tokenValue)) {
				    context.addValidation(createValidationDto("missingTokenValue", reference,
				    		"Missing token value for bearer token", context, ValidationType.ERROR));
				  }
					
				} else if ("secret".equalsIgnoreCase(tokenType)) {
				  if (StringUtils.isEmpty(tokenValue)) {
				    context.addValidation(createValidationDto("missingSecretName", reference,
				    		"Missing secret name for bearer token", context, ValidationType.ERROR));
				  }
				  
				} else if ("oauth2Client".equalsIgnoreCase(tokenType)) {
				  if (StringUtils.isEmpty(tokenValue)) {
				    context.addValidation(createValidationDto("missingOAuthRegistrationKey", reference,
				    		"Missing OAuth registration key for bearer token", context, ValidationType.ERROR));
				  }
				}
			}
			
		} else if (authorizationNode.hasNonNull("basic")) {
			JsonNode basicNode = authorizationNode.get("basic");
			String username = getStringValue("username", basicNode);
			if (StringUtils.isEmpty(username)) {
			  context.addValidation(createValidationDto("missingUsername", reference,
			  		"Missing username value for basic authentication", context, ValidationType.ERROR));
			}
			
			// The password may be a plain text node, which is accepted with no further check, or
			// an object with type and value. A null or missing password, or an object without a
			// type, gives missingPasswordValue in each case.
			JsonNode passwordNode = basicNode.get("password");
			if (passwordNode == null || passwordNode.isNull()) {
			  context.addValidation(createValidationDto("missingPasswordValue", reference,
			  		"Missing password value for basic authentication", context, ValidationType.ERROR));
			} else if (!passwordNode.isTextual()) {
				
				String passwordType = getStringValue("type", passwordNode);
				if (StringUtils.isEmpty(passwordType)) {
				  context.addValidation(createValidationDto("missingPasswordValue", reference,
				  		"Missing password value for basic authentication", context, ValidationType.ERROR));
				  
				} else {
					String passwordValue = getStringValue("value", passwordNode);
					
					if ("default".equalsIgnoreCase(passwordType)) {
						if (StringUtils.isEmpty(passwordValue)) {
						  context.addValidation(createValidationDto("missingPasswordValue", reference,
						  		"Missing password value for basic authentication", context, ValidationType.ERROR));
						}
						
					} else if ("secret".equalsIgnoreCase(passwordType)) {
						if (StringUtils.isEmpty(passwordValue)) {
						  context.addValidation(createValidationDto("missingPasswordSecretName", reference,
						  		"Missing password secret name for basic authentication", context, ValidationType.ERROR));
						}
					} else if ("oauth2Client".equalsIgnoreCase(passwordType)) {
					  if (StringUtils.isEmpty(passwordValue)) {
					    context.addValidation(createValidationDto("missingPasswordOAuthRegistrationKey", reference,
					    		"Missing password OAuth registration key for basic authentication", context, ValidationType.ERROR));
					  }
					}
				}
			}
		}
	}
	
	protected void validateMcpAuthentication(JsonNode authentication, ScopedModelValidator.ValidationContext context, String reference) {
		// Dispatches on type case-insensitively; a missing or unknown type adds nothing. apiKey,
		// bearer, header and basic each pass their credential child, possibly null from get, to
		// validateMcpToken with a suffix that names the scheme in its messages.
		String type = authentication.path("type").asText(null);
		if ("apiKey".equalsIgnoreCase(type)) {
			validateMcpToken(context, authentication.get("key"), "for API key authentication", reference);
			
		} else if ("bearer".equalsIgnoreCase(type)) {
			validateMcpToken(context, authentication.get("token"), "for bearer authentication", reference);
		
		} else if ("header".equalsIgnoreCase(type)) {
			String headerName = authentication.path("name").asText(null);
			if (StringUtils.isEmpty(headerName)) {
			  // This overload also passes a field path, unlike the token checks, which report only
			  // the reference.
			  context.addValidation(createValidationDto("missingMcpAuthHeaderName", "authentication.name", reference,
			  		"Missing header name for header authentication", context, ValidationType.ERROR));
			}
			
			validateMcpToken(context, authentication.get("value"), "for header authentication", reference);
		
		} else if ("basic".equalsIgnoreCase(type)) {
			JsonNode usernameNode = authentication.path("username");
			// asText on a container node returns an empty string, so an object or array username
			// is reported like a missing one.
			if (usernameNode.isMissingNode() || StringUtils.isEmpty(usernameNode.asText())) {
			  context.addValidation(createValidationDto("missingMcpAuthUsername", "authentication.username", reference,
			  		"Missing username for basic authentication", context, ValidationType.ERROR));
			}
			
			validateMcpToken(context, authentication.get("password"), "for basic authentication", reference);
		}
	}
	
  /**
   * A missing type gives one error and no value check, because an empty type matches none of the
   * branches. Unlike REST bearer tokens there is no default type here. Expression, secret and
   * oauth2Client each require a non-empty value, and other types pass.
   */
  protected void validateMcpToken(ScopedModelValidator.ValidationContext context, JsonNode tokenNode, String messageSuffix, String reference) {
    String tokenType = getStringValue("type", tokenNode);
    if (StringUtils.isEmpty(tokenType)) {
      context.addValidation(createValidationDto("missingMcpAuthTokenType", reference,
      		"Missing token type " + messageSuffix, context, ValidationType.ERROR));
    }
    
    String tokenValue = getStringValue("value", tokenNode);
    if ("expression".equalsIgnoreCase(tokenType)) {
      if (StringUtils.isEmpty(tokenValue)) {
        context.addValidation(createValidationDto("missingMcpAuthExpression", reference,
        		"Missing expression " + messageSuffix, context, ValidationType.ERROR));
      }
      
    } else if ("secret".equalsIgnoreCase(tokenType)) {
      if (StringUtils.isEmpty(tokenValue)) {
        context.addValidation(createValidationDto("missingMcpAuthSecretName", reference,
        		"Missing secret name " + messageSuffix, context, ValidationType.ERROR));
      }
      
    } else if ("oauth2Client".equalsIgnoreCase(tokenType)) {
      if (StringUtils.isEmpty(tokenValue)) {
        context.addValidation(createValidationDto("missingMcpAuthOAuthRegistrationKey", reference,
        		"Missing OAuth registration key " + messageSuffix, context, ValidationType.ERROR));
      }
    }
  }
	
	/**
	 * Script handlers keep the code under implementation.script, so a null implementation and an
	 * empty script produce the same error key. Expression handlers keep the expression directly as
	 * the implementation string, and it must also pass ValidationUtils.isExpression. Other handler
	 * types add nothing.
	 */
	protected void validateHttpRequestHandler(JsonNode elementNode, ScopedModelValidator.ValidationContext context, String reference) {
		JsonNode httpRequestHandlerNode = elementNode.get("httpRequestHandler");
		String httpRequestHandlerType = getStringValue("type", httpRequestHandlerNode);
		if ("script".equalsIgnoreCase(httpRequestHandlerType)) {
			JsonNode implementationNode = httpRequestHandlerNode.get("implementation");
			if (implementationNode == null || implementationNode.isNull()) {
			  context.addValidation(createValidationDto("missingHttpRequestHandlerScriptValue", reference,
			  		"Missing request handler script value", context, ValidationType.ERROR));
			  
			} else {
				String script = getStringValue("script", implementationNode);
				if (StringUtils.isEmpty(script)) {
				  context.addValidation(createValidationDto("missingHttpRequestHandlerScriptValue", reference,
				  		"Missing request handler script value", context, ValidationType.ERROR));
				}
			}
		} else if ("expression".equalsIgnoreCase(httpRequestHandlerType)) {
			String expression = getStringValue("implementation", httpRequestHandlerNode);
			if (StringUtils.isEmpty(expression)) {
			  context.addValidation(createValidationDto("missingHttpRequestHandlerExpressionValue", reference,
			  		"Missing request handler expression value", context, ValidationType.ERROR));
			  
			} else if (!ValidationUtils.isExpression(expression)) {
			  context.addValidation(createValidationDto("invalidHttpRequestHandlerExpressionValue", reference,
			  		"Invalid request handler expression value", context, ValidationType.ERROR));
			}
		}
	}
	
	/**
	 * Applies the same rules as validateHttpRequestHandler, read from httpResponseHandler and
	 * reported with response-specific keys.
	 */
	protected void validateHttpResponseHandler(JsonNode elementNode, ScopedModelValidator.ValidationContext context, String reference) {
		JsonNode httpResponseHandlerNode = elementNode.get("httpResponseHandler");
		String httpResponseHandlerType = getStringValue("type", httpResponseHandlerNode);
		if ("script".equalsIgnoreCase(httpResponseHandlerType)) {
			JsonNode implementationNode = httpResponseHandlerNode.get("implementation");
			if (implementationNode == null || implementationNode.isNull()) {
			  context.addValidation(createValidationDto("missingHttpResponseHandlerScriptValue", reference,
			  		"Missing response handler script value", context, ValidationType.ERROR));
			  
			} else {
				String script = getStringValue("script", implementationNode);
				if (StringUtils.isEmpty(script)) {
				  context.addValidation(createValidationDto("missingHttpResponseHandlerScriptValue", reference,
				  		"Missing response handler script value", context, ValidationType.ERROR));
				}
			}
		} else if ("expression".equalsIgnoreCase(httpResponseHandlerType)) {
			String expression = getStringValue("implementation", httpResponseHandlerNode);
			if (StringUtils.isEmpty(expression)) {
			  context.addValidation(createValidationDto("missingHttpResponseHandlerExpressionValue", reference,
			  		"Missing response handler expression value", context, ValidationType.ERROR));
			  
			} else if (!ValidationUtils.isExpression(expression)) {
			  context.addValidation(createValidationDto("invalidHttpResponseHandlerExpressionValue", reference,
			  		"Invalid response handler expression value", context, ValidationType.ERROR));
			}
		}
	}
	
	/**
	 * Returns an empty string for a null node, otherwise a label such as Operation getUser built
	 * from getOperationIdentifier.
	 */
	protected String getOperationReference(JsonNode operationNode) {
	  if (operationNode == null) {
	    return "";
	  }
	  
	  return "Operation " + getOperationIdentifier(operationNode);
	}
	
	/**
	 * Prefers a non-empty name and falls back to the text of key. For example, an empty name with
	 * key getUser gives getUser. When key is absent too, asText on the missing node returns an
	 * empty string.
	 */
	protected String getOperationIdentifier(JsonNode operationNode) {
    String operationId = null;
		if (operationNode.hasNonNull("name")) {
		  operationId = operationNode.get("name").asText();
		}
		if (StringUtils.isEmpty(operationId)) {
		  operationId = operationNode.path("key").asText();
		}
		return operationId;
	}

	/**
	 * Overrides the base-class hook with this validator's fixed set name.
	 */
	@Override
	protected String getValidatorSetName() {
		return VALIDATION_SET_NAME;
	}
	
}
