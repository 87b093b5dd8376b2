/*
 * Checks the JSON definition of an agent model and records an error or warning on the validation
 * context for each problem it finds. validate reads the agent "type" and runs checks specific to
 * that type: operations present, external-agent settings, knowledge-base link,
 * document-transformation formats, A2A connection and authentication. It then checks the
 * model-level tools and, for each operation, its prompt, input/output types and tools. The tool
 * checks feed into each other: the set of model-level tools returned by the first validateTool
 * call is passed to each per-operation call, so a tool repeated at operation level is reported.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.validation.ValidationType;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class AgentScopedValidator extends BaseScopedValidator {

    /**
     * Returned by getValidatorSetName, so it tags every result from this validator and is also the
     * base name of the resource bundle that BaseScopedValidator loads for translations.
     */
    private static final String VALIDATION_SET_NAME = "flowable-platform-agent-validation";
    public static final String AGENT_UTILITY = "taskAgent";
    public static final String AGENT_ORCHESTRATOR = "orchestratorAgent";
    public static final String AGENT_KNOWLEDGE = "knowledgebaseAssistant";
    public static final String AGENT_EXTERNAL = "externalAgent";
    public static final String AGENT_DOCUMENT = "documentAssistant";
    public static final String AGENT_A2A = "a2aAgent";
    /**
     * Agents of these two types never have their model-level or operation-level tools checked; see
     * the two contains checks in validate.
     */
    public static final Set<String> AGENT_WITHOUT_TOOLS = Set.of(AGENT_EXTERNAL, AGENT_A2A);
    
    /**
     * Each entry pairs the property key read under contentTransformation.markdown and
     * contentTransformation.image with the readable name used in messages; manual transformation
     * mode checks each of these six formats.
     */
    public static final List<ContentFormat> CONTENT_FORMATS = List.of(
        new ContentFormat("pdf", "PDF"),
        new ContentFormat("word", "Word"),
        new ContentFormat("powerpoint", "PowerPoint"),
        new ContentFormat("excel", "Excel"),
        new ContentFormat("email", "Email"),
        new ContentFormat("plainText", "Plain text")
    );

    @Override
    public void validate(ValidationContext context) {
        // The model is read only through Jackson path/get calls, so missing properties produce
        // missing nodes or nulls rather than exceptions.
        JsonNode modelNode = context.getNode();
        // path never returns null; when "operations" is absent this is a missing node, which
        // counts as empty and yields no elements when iterated.
        JsonNode operationArray = modelNode.path("operations");

        // Null when "type" is absent or JSON null; then none of the type branches run, but the
        // tool and operation checks below still apply.
        String agentType = getStringValue("type", modelNode);
        if (AGENT_UTILITY.equalsIgnoreCase(agentType)) {
            // An absent "operations" property also counts as empty here, so it is reported as
            // noOperations.
            if (operationArray.isEmpty()) {
                context.addValidation(createValidationDto("noOperations", "No operations", "No operations found for utility agent", context, ValidationType.ERROR));
            }

            validateApiKey(modelNode, context);

        } else if (AGENT_EXTERNAL.equalsIgnoreCase(agentType)) {
            if (operationArray.isEmpty()) {
                context.addValidation(createValidationDto("noOperations", "No operations", "No operations found for external agent", context, ValidationType.ERROR));
            }
            // get rather than path, so a missing property gives null; both null and an explicit
            // JSON null are reported as noSettings.
            JsonNode agentSettingsNode = modelNode.get("externalAgentSettings");
            if (agentSettingsNode == null || agentSettingsNode.isNull()) {
                context.addValidation(createValidationDto("noSettings", "No settings", "No settings set for external agent", context, ValidationType.ERROR));
            }
            // getStringValue returns null for a null node, so missing settings also produce a
            // missingExternalAgentType error.
            String externalAgentType = getStringValue("type", agentSettingsNode);
            if (StringUtils.isEmpty(externalAgentType)) {
                context.addValidation(createValidationDto("missingExternalAgentType", "No agent type", "Missing type value for external agent", context, ValidationType.ERROR));
            }
            // Guarded because agentSettingsNode may be null; a null properties node makes every
            // provider-specific lookup below return null and so be reported as missing.
            JsonNode externalAgentProperties = agentSettingsNode != null ? agentSettingsNode.get("properties") : null;
            // The provider type picks the required properties: Azure AI Foundry needs
            // connectionString and assistantId, Salesforce Agentforce needs salesforceUrl and
            // agentId, AWS Bedrock needs agentId, agentAliasId, awsRegion and awsAccessKeyId; any
            // other value gets no property checks.
            if ("azureAiFoundry".equalsIgnoreCase(externalAgentType)) {
                String connectionStringValue = getStringValue("connectionString", externalAgentProperties);
                if (StringUtils.isEmpty(connectionStringValue)) {
                    context.addValidation(createValidationDto("missingAzureConnectingString", "Missing connection string", "Missing connection string value for azure foundry external agent", context, ValidationType.ERROR));
                }
                String assistantIdValue = getStringValue("assistantId", externalAgentProperties);
                if (StringUtils.isEmpty(assistantIdValue)) {
                    context.addValidation(createValidationDto("missingAzureAssistantId", "Missing assistant id", "Missing assistant id value for azure foundry external agent", context, ValidationType.ERROR));
                }

            } else if ("salesforceAgentforce".equalsIgnoreCase(externalAgentType)) {
                String urlValue = getStringValue("salesforceUrl", externalAgentProperties);
                if (StringUtils.isEmpty(urlValue)) {
                    context.addValidation(createValidationDto("missingSalesforceUrl", "Missing url", "Missing url value for salesforce external agent", context, ValidationType.ERROR));
                }
                String agentIdValue = getStringValue("agentId", externalAgentProperties);
                if (StringUtils.isEmpty(agentIdValue)) {
                    context.addValidation(createValidationDto("missingSalesforceAgentId", "Missing agent id", "Missing agent id value for salesforce external agent", context, ValidationType.ERROR));
                }
            } else if ("awsBedrock".equalsIgnoreCase(externalAgentType)) {
                String agentIdValue = getStringValue("agentId", externalAgentProperties);
                if (StringUtils.isEmpty(agentIdValue)) {
                    context.addValidation(createValidationDto("missingAwsBedrockAgentId", "Missing agent id", "Missing agent id value for AWS Bedrock external agent", context, ValidationType.ERROR));
                }
                String agentAliasIdValue = getStringValue("agentAliasId", externalAgentProperties);
                if (StringUtils.isEmpty(agentAliasIdValue)) {
                    context.addValidation(createValidationDto("missingAwsBedrockAgentAliasId", "Missing agent alias id", "Missing agent alias id value for AWS Bedrock external agent", context, ValidationType.ERROR));
                }
                String regionValue = getStringValue("awsRegion", externalAgentProperties);
                if (StringUtils.isEmpty(regionValue)) {
                    context.addValidation(createValidationDto("missingAwsBedrockRegion", "Missing region", "Missing region value for AWS Bedrock external agent", context, ValidationType.ERROR));
                }
                String accessKeyIdValue = getStringValue("awsAccessKeyId", externalAgentProperties);
                if (StringUtils.isEmpty(accessKeyIdValue)) {
                    context.addValidation(createValidationDto("missingAwsBedrockAccessKeyId", "Missing access key id", "Missing access key id value for AWS Bedrock external agent", context, ValidationType.ERROR));
                }
            }

            // The token sits at externalAgentSettings.apiKey; passing null when settings are
            // absent makes validateExternalAgentToken report noTokenType.
            validateExternalAgentToken(context, agentSettingsNode != null ? agentSettingsNode.get("apiKey") : null, "for external agent");

            validateApiKey(modelNode, context);

        } else if (AGENT_KNOWLEDGE.equalsIgnoreCase(agentType)) {
            if (operationArray.isEmpty()) {
                context.addValidation(createValidationDto("noOperations", "No operations", "No operations found for knowledge agent", context, ValidationType.ERROR));
            }

            // Chained path calls never return null, so absence at any level of
            // knowledgeBase.knowledgeBaseModelReference.key shows up as a missing node.
            JsonNode knowledgeBaseReference = modelNode.path("knowledgeBase").path("knowledgeBaseModelReference").path("key");
            if (knowledgeBaseReference == null || knowledgeBaseReference.isMissingNode()) {
                context.addValidation(createValidationDto("missingKnowledgeBase", "Knowledge base", "No knowledge base model linked to knowledge agent.", context, ValidationType.ERROR));
            }

            validateApiKey(modelNode, context);

        } else if (AGENT_DOCUMENT.equalsIgnoreCase(agentType)) {
            // Document assistants have no operations check; instead the classification prompt is
            // validated under documentClassification.behavior.
            JsonNode behaviorNode = modelNode.path("documentClassification").path("behavior");

            validatePrompt(context, behaviorNode, "Document classification", "missingDocumentClassificationUserMessagePrompt",
                    "missingDocumentClassificationUserMessageTemplatePrompt",
                    "Empty user message for document classification prompt.",
                    "Empty user message template for document classification prompt."
            );

            JsonNode contentTransformation = modelNode.path("contentTransformation");
            JsonNode contentTransformationMode = contentTransformation.path("mode");
            // asText of a missing node is an empty string, so format checks run only when mode is
            // explicitly "manual" in any letter case.
            if ("manual".equalsIgnoreCase(contentTransformationMode.asText())) {
                JsonNode markdown = contentTransformation.path("markdown");
                JsonNode image = contentTransformation.path("image");

                // For each format exactly one of markdown or image should be true; an absent flag
                // reads as false.
                for (ContentFormat contentFormat : CONTENT_FORMATS) {
                    boolean isMarkdown = markdown.path(contentFormat.type).asBoolean(false);
                    boolean isImage = image.path(contentFormat.type).asBoolean(false);

                    // Example: markdown.pdf and image.pdf both true gives a WARNING saying
                    // markdown wins, while both absent gives the ERROR below; both use the
                    // activity id "contentTransformation.markdown.pdf".
                    if (isMarkdown && isImage) {
                        context.addValidation(createValidationDto(
                                "contentTransformationDuplicate",
                                "contentTransformation.markdown." + contentFormat.type,                              "Content Transformation",
                                "There are multiple transformation methods defined for '" + contentFormat.name + "' documents, transform to markdown will be used.",
                                context,
                                ValidationType.WARNING
                        ));
                    } else if (!isMarkdown && !isImage) {
                        context.addValidation(createValidationDto(
                                "contentTransformationMissing",
                                "contentTransformation.markdown." + contentFormat.type,
                                "Content Transformation",
                                "There is no transformation method defined for '" + contentFormat.name + "' documents.",
                                context,
                                ValidationType.ERROR
                        ));
                    }
                }
            }

            validateApiKey(modelNode, context);
        } else if (AGENT_A2A.equalsIgnoreCase(agentType)) {
            if (operationArray.isEmpty()) {
                context.addValidation(createValidationDto("noOperations", "No operations", "No operations found for a2a agent", context, ValidationType.ERROR));
            }

            // asText(null) returns null for a missing node, and isEmpty treats null and "" alike,
            // so both an absent and an empty url are reported.
            if (StringUtils.isEmpty(modelNode.path("url").asText(null))) {
                context.addValidation(createValidationDto("missingUrl", "url", "Capabilities", "Missing URL of A2A agent.", context, ValidationType.ERROR));
            }

            if (StringUtils.isEmpty(modelNode.path("transport").asText(null))) {
                context.addValidation(createValidationDto("missingTransport", "transport", "Capabilities", "Missing transport of A2A agent.", context, ValidationType.ERROR));
            }

            JsonNode authentication = modelNode.path("authentication");
            // Authentication is optional: a missing or non-object node skips all of these checks,
            // as does a type other than the four listed.
            if (authentication.isObject()) {
                String type = authentication.path("type").asText(null);

                // Each authentication type keeps its secret under a different property (key,
                // token, value, password), but all are the same token structure checked by
                // validateExternalAgentToken.
                if ("apiKey".equalsIgnoreCase(type)) {
                    validateExternalAgentToken(context, authentication.get("key"), "for API-Key authentication");

                } else if ("bearer".equalsIgnoreCase(type)) {
                    validateExternalAgentToken(context, authentication.get("token"), "for bearer authentication");

                } else if ("header".equalsIgnoreCase(type)) {
                    if (StringUtils.isEmpty(authentication.path("name").asText())) {
                        context.addValidation(createValidationDto("missingHeaderName", "authentication.name", "Capabilities", "Missing header name for header authentication", context, ValidationType.ERROR));
                    }
                    validateExternalAgentToken(context, authentication.get("value"), "for header authentication");

                } else if ("basic".equalsIgnoreCase(type)) {
                    if (StringUtils.isEmpty(authentication.path("username").asText())) {
                        context.addValidation(createValidationDto("missingUsername", "authentication.username", "Capabilities", "Missing username for basic authentication", context, ValidationType.ERROR));
                    }
                    validateExternalAgentToken(context, authentication.get("password"), "for basic authentication");
                }
            }
        }

        // Stays empty for agent types without tools, so the per-operation calls, which are also
        // skipped for those types, would compare against nothing.
        Set<ToolScope> parentTools = Set.of();
        if (agentType == null || !AGENT_WITHOUT_TOOLS.contains(agentType)) {
            // Model-level call: no operation key, and an empty existing set so no overwrite errors
            // can arise here; the returned set is the baseline for each operation.
            parentTools = validateTool(context, modelNode.path("tools"), "Tools", modelNode.path("key").asText(), null, null, Set.of());
        }

        // The operation checks run for every agent type, including the types that have no
        // type-specific branch above.
        if (operationArray != null) {
            for (JsonNode operationNode : operationArray) {
                // Validate the operation behavior (prompt)
                JsonNode behaviorNode = operationNode.get("behavior");
                // A missing behavior node gives a null type, which validatePrompt reports as a
                // missing prompt.
                validatePrompt(context, behaviorNode, "Operation " + getStringValue("name", operationNode), "missingOperationPrompt",
                        "missingOperationNoTemplatePrompt",
                        "Missing operation prompt for: " + getStringValue("name", operationNode), "Missing operation template prompt for: " + getStringValue("name", operationNode)
                );

                // Validate input type
                if (!AGENT_ORCHESTRATOR.equalsIgnoreCase(agentType)) {
                    // Input and output are checked only for agents that are not orchestrators.
                    JsonNode inputNode = operationNode.get("input");
                    // Null when the input node or its inputType is absent; only "structured"
                    // (case-sensitive) requires parameters.
                    String inputType = getStringValue("inputType", inputNode);
                    if ("structured".equals(inputType)) {
                        JsonNode inputParameters = inputNode.get("inputParameters");
                        // An absent, JSON null or empty inputParameters array all count as
                        // missing.
                        if (inputParameters == null || inputParameters.isNull() || inputParameters.size() == 0) {
                            context.addValidation(createValidationDto("missingOperationInputParameters", "Operation " + getStringValue("name", operationNode),
                                    "Missing operation input parameters for: " + getStringValue("name", operationNode), context, ValidationType.ERROR));
                        }
                    }

                    // Validate output type
                    JsonNode outputNode = operationNode.get("output");
                    String outputType = getStringValue("outputType", outputNode);
                    // Unlike the input type, an output type is mandatory.
                    if (StringUtils.isEmpty(outputType)) {
                        context.addValidation(createValidationDto("missingOutputType", "Operation " + getStringValue("name", operationNode), "Missing output type for operation: " + getStringValue("name", operationNode), context, ValidationType.ERROR));
                    }
                    if ("structured".equals(outputType)) {
                        // outputNode cannot be null here because outputType was read from it.
                        JsonNode outputParameters = outputNode.get("outputParameters");
                        if (outputParameters == null || outputParameters.isNull() || outputParameters.size() == 0) {
                            context.addValidation(createValidationDto("missingOperationOutputParameters", "Operation " + getStringValue("name", operationNode),
                                    "Missing operation output parameters for: " + getStringValue("name", operationNode), context, ValidationType.ERROR));
                        }
                    }
                }

                // Validate operation tools
                if (agentType == null || !AGENT_WITHOUT_TOOLS.contains(agentType)) {
                    // Passes the model-level tools so duplicates at operation level are reported,
                    // and the operation key so the self-reference check matches only this
                    // operation.
                    validateTool(context, operationNode.path("tools"), "Operation " + getStringValue("name", operationNode), modelNode.path("key").asText(), operationNode.path("key").asText(), operationNode.path("name").asText(), parentTools);
                }
            }
        }


    }

    /**
     * Checks a token node holding "type" and "value"; a null node or absent type gives noTokenType
     * and skips the value checks because no type branch matches.
     */
    protected void validateExternalAgentToken(ValidationContext context, JsonNode externalAgentTokenNode, String messageSuffix) {
        String tokenType = getStringValue("type", externalAgentTokenNode);
        if (StringUtils.isEmpty(tokenType)) {
            context.addValidation(createValidationDto("noTokenType", "Capabilities", "Missing token type " + messageSuffix, context, ValidationType.ERROR));
        }

        String tokenValue = getStringValue("value", externalAgentTokenNode);
        // For the four known types (compared ignoring case) the value must be non-empty; each has
        // its own problem id and message, and any other type passes without a value check.
        if ("default".equalsIgnoreCase(tokenType)) {
            if (StringUtils.isEmpty(tokenValue)) {
                context.addValidation(createValidationDto("missingTokenValue", "Capabilities", "Missing token value " + messageSuffix, context, ValidationType.ERROR));
            }
        } else if ("secret".equalsIgnoreCase(tokenType)) {
            if (StringUtils.isEmpty(tokenValue)) {
                context.addValidation(createValidationDto("missingSecretName", "Capabilities", "Missing secret name " + messageSuffix, context, ValidationType.ERROR));
            }
        } else if ("oauth2Client".equalsIgnoreCase(tokenType)) {
            if (StringUtils.isEmpty(tokenValue)) {
                context.addValidation(createValidationDto("missingOAuthRegistrationKey", "Capabilities", "Missing OAuth registration key " + messageSuffix, context, ValidationType.ERROR));
            }
        } else if ("expression".equalsIgnoreCase(tokenType)) {
            if (StringUtils.isEmpty(tokenValue)) {
                context.addValidation(createValidationDto("missingAuthExpression", "Capabilities", "Missing expression " + messageSuffix, context, ValidationType.ERROR));
            }
        }
    }

    /**
     * Returns every tool found as a ToolScope, whether or not it produced errors; a null or
     * non-array tools node returns an empty set.
     */
    protected Set<ToolScope> validateTool(ValidationContext context, JsonNode tools, String validationName, String currentModelKey, String currentOperationKey, String currentOperationName, Set<ToolScope> existingTools) {
        Set<ToolScope> listOfTools = new HashSet<>();
        if (tools != null && tools.isArray()) {
            for (JsonNode tool : tools) {
                // path(...).asText() yields "" for absent properties, so ToolScope fields are
                // never null and two tools both lacking operationKey compare equal.
                String modelType = tool.path("modelType").asText();
                String modelKey = tool.path("key").asText();
                String operationKey = tool.path("operationKey").asText();
                
                ToolScope toolScope = new ToolScope(modelType, modelKey, operationKey);
                listOfTools.add(toolScope);
                
                // Record equality compares modelType, key and operationKey, so only an exact
                // repeat of an inherited tool counts as an overwrite.
                if (existingTools.contains(toolScope)) {
                    context.addValidation(createValidationDto("invalidToolOverwrite", validationName, 
                        "The tool using " + toolScope.modelType() + " model '" + modelKey + "' and operation '" + toolScope.operationKey() + 
                        "' is overwritten in the operation '" + currentOperationName + 
                        "'.",
                        context, ValidationType.ERROR));
                }
                
                // Service and agent tools must name an operation; other model types are only
                // collected.
                if ("service".equalsIgnoreCase(modelType)) {
                    if (StringUtils.isEmpty(operationKey)) {
                        context.addValidation(createValidationDto("missingToolServiceOperation", validationName, "Missing tool service operation.", context, ValidationType.ERROR));
                    }
                } else if ("agent".equalsIgnoreCase(modelType)) {
                    if (StringUtils.isEmpty(operationKey)) {
                        context.addValidation(createValidationDto("missingToolAgentOperation", validationName, "Missing tool agent operation.", context, ValidationType.ERROR));

                    } else if (currentModelKey != null && currentModelKey.equals(modelKey) && (currentOperationKey == null || currentOperationKey.equals(operationKey))) {
                        // With no operation key (model level) any agent tool pointing at the same
                        // model is recursive; at operation level it must also name the same
                        // operation. Example: model "m1", operation "op1", tool {agent, m1, op1}
                        // is reported, tool {agent, m1, op2} is not.
                        context.addValidation(createValidationDto("invalidRecursiveToolReference", validationName, "The tool '" + operationKey + "' is able to use itself.", context, ValidationType.ERROR));
                    }
                }
            }
        }
        return listOfTools;
    }

    /**
     * Behavior types: juelExpression needs userMessage, freemarkerTemplate needs
     * userMessageTemplate.templateKey, default needs nothing; any other type, including an absent
     * one, is reported with the missingPrompt id.
     */
    protected void validatePrompt(ValidationContext context, JsonNode behaviorNode, String name, String missingPrompt, String missingNoTemplatePrompt,
                                  String missingPromptDescription, String missingPromptTemplate) {
        String behaviorType = getStringValue("type", behaviorNode);
        if ("juelExpression".equalsIgnoreCase(behaviorType)) {
            String userMessage = getStringValue("userMessage", behaviorNode);
            if (StringUtils.isEmpty(userMessage)) {
                context.addValidation(createValidationDto(missingPrompt, name, missingPromptDescription, context, ValidationType.ERROR));
            }
        } else if ("freemarkerTemplate".equalsIgnoreCase(behaviorType)) {
            // behaviorNode is non-null here because a non-null type was read from it; a missing
            // template node makes templateKey null.
            JsonNode templateNode = behaviorNode.get("userMessageTemplate");
            String templateKey = getStringValue("templateKey", templateNode);
            if (StringUtils.isEmpty(templateKey)) {
                context.addValidation(createValidationDto(missingNoTemplatePrompt, name, missingPromptTemplate, context, ValidationType.ERROR));
            }
        } else if (!"default".equalsIgnoreCase(behaviorType)) {
            // A null behaviorType reaches this branch because equalsIgnoreCase(null) is false, so
            // an absent behavior is an error.
            context.addValidation(createValidationDto(missingPrompt, name, missingPromptDescription, context, ValidationType.ERROR));
        }
    }
    
    /**
     * Only when enableAdvancedConfig is true must modelSettings.apiKey carry a non-empty value.
     */
    protected void validateApiKey(JsonNode modelNode, ValidationContext context) {
        boolean enableAdvancedConfig = modelNode.path("enableAdvancedConfig").asBoolean(false);
        if (enableAdvancedConfig) {
            JsonNode apiKey = modelNode.path("modelSettings").path("apiKey");
            JsonNode typeValue = apiKey.path("type");
            JsonNode keyValue = apiKey.path("value");
            
            // path never returns null and a missing value reads as "", so the emptiness check is
            // what catches an absent key.
            if (keyValue == null || keyValue.isNull() || StringUtils.isEmpty(keyValue.asText())) {
                // The exact, case-sensitive type "secret" chooses the secret-name message; every
                // other type, including none, gets the generic API key message.
                if ("secret".equals(typeValue.asText())) {
                    context.addValidation(createValidationDto("missingSecretName", "Model Settings", "Missing API Key secret in model settings.", context, ValidationType.ERROR));
                } else {
                    context.addValidation(createValidationDto("missingAgentNoApiKey", "Model Settings", "Missing API Key in model settings.", context, ValidationType.ERROR));
                }
            }
        }
    }

    @Override
    protected String getValidatorSetName() {
        return VALIDATION_SET_NAME;
    }
    
    /**
     * Identifies a tool by model type, model key and operation key; used as a set element for
     * duplicate detection.
     */
    protected record ToolScope(String modelType, String modelKey, String operationKey) {}
    protected record ContentFormat(String type, String name) {}
}
