/*
 * Checks a channel model held as a JSON tree and records an error-level ValidationDto on the
 * context for each rule it breaks. validate reads channelType (default inbound) and type (default
 * kafka), runs the checks shared by that direction, then hands off to one transport-specific
 * method. An unknown channelType yields one error and no other checks. Each check reads the model
 * through context.getNode() and reports through createValidationDto and context.addValidation.
 * Most checks also set an activity id that is the JSON path of the offending field, such as
 * topicPartitions[0].partitions[2]. Helpers for delegate expressions, expressions, duplicates and
 * concurrency are shared across transports, and the class holds only constant patterns, so calls
 * share no state.
 */
package com.jalvibex.design.engine.impl.validation;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.api.validation.ValidationDto;
import com.jalvibex.design.engine.api.validation.ValidationType;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Each protected validateX method can be overridden on its own, since validate reaches them only
 * through this dispatch.
 */
public class ChannelScopedValidator extends BaseScopedValidator {

    /**
     * Returned unchanged by getValidatorSetName.
     */
    private static final String VALIDATION_SET_NAME = "flowable-platform-channel-validation";

    /**
     * Values of the model's type field that the switches in validate compare against with equals,
     * so matching is exact and case-sensitive.
     */
    private static final String TYPE_KAFKA = "kafka";
    private static final String TYPE_JMS = "jms";
    private static final String TYPE_RABBIT = "rabbit";
    private static final String TYPE_AWS_SQS = "aws-sqs";
    private static final String TYPE_AWS_SNS = "aws-sns";
    private static final String TYPE_CAMEL = "camel";
    private static final String TYPE_MAIL = "mail";
    private static final String TYPE_REST = "rest";
    private static final String TYPE_EXPRESSION = "expression";

    /**
     * Used with matches(), so the whole text must be digits: "12" passes, while "-1", "1.5" and ""
     * fail and are passed on to the expression checks instead.
     */
    private static final Pattern PATTERN_NUMBER = Pattern.compile("[0-9]+");
    // Numbers, ranges and lists such as 1-4,6, or a ${...} / #{...} expression
    private static final Pattern KAFKA_TOPIC_PARTITION_MATCHER = Pattern.compile("^([0-9\\-, ]|[$#]\\{.*})+$");

    /**
     * Needs an opening round bracket followed somewhere later by a closing one. "Ticket (\\d+)"
     * passes, but "Ticket \\d+" fails, because that text has no brackets.
     */
    private static final Pattern SUBJECT_PATTERN = Pattern.compile(".*\\(.*\\).*");

    @Override
    public void validate(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();
        // asText with a default only falls back when the field is absent or JSON null. An empty
        // string stays empty and so matches neither inbound nor outbound.
        String channelType = modelNode.path("channelType").asText("inbound");
        String type = modelNode.path("type").asText(TYPE_KAFKA);

        // Outbound has no mail or rest case, and the expression type reuses the custom adapter
        // check also used for inbound.
        if ("outbound".equals(channelType)) {
            validateOutboundChannel(context);
            switch (type) {
                case TYPE_KAFKA:
                    validateOutboundKafkaChannel(context);
                    break;
                case TYPE_JMS:
                    validateJmsChannel(context);
                    break;
                case TYPE_RABBIT:
                    validateOutboundRabbitMqChannel(context);
                    break;
                case TYPE_AWS_SQS:
                    validateAwsSqsChannel(context);
                    break;
                case TYPE_AWS_SNS:
                    validateAwsSnsOutboundChannel(context);
                    break;
                case TYPE_CAMEL:
                    validateOutboundCamelChannel(context);
                    break;
                case TYPE_EXPRESSION:
                    validateCustomChannel(context);
                    break;
                // Types without a case here, including an empty type string, add nothing beyond
                // the outbound serializer checks.
                default:
                    break;
            }
        } else if ("inbound".equals(channelType)) {

            // The default on the earlier line covers only an absent field. This step also maps a
            // present but empty type to kafka, so an inbound channel with type "" gets the Kafka
            // checks.
            if (StringUtils.isEmpty(type)) {
                type = TYPE_KAFKA;
            }

            // Mail channels skip the shared inbound pipeline checks, including the required event
            // key detection. They run their own tenant detection checks in
            // validateInboundEmailChannel.
            if (!TYPE_MAIL.equals(type)) {
                validateInboundChannel(context);
            }
            switch (type) {
                case TYPE_KAFKA:
                    validateInboundKafkaChannel(context);
                    break;
                case TYPE_JMS:
                    validateInboundJmsChannel(context);
                    break;
                case TYPE_RABBIT:
                    validateInboundRabbitMqChannel(context);
                    break;
                case TYPE_AWS_SQS:
                    validateInboundAwsSqsChannel(context);
                    break;
                case TYPE_CAMEL:
                    validateInboundCamelChannel(context);
                    break;
                case TYPE_MAIL:
                    validateInboundEmailChannel(context);
                    break;
                case TYPE_REST:
                    validateInboundRestChannel(context);
                    break;
                case TYPE_EXPRESSION:
                    validateCustomChannel(context);
                    break;
                // aws-sns has no inbound case, so an inbound SNS channel gets only the shared
                // pipeline checks.
                default:
                    break;
            }
        } else {
            // Unlike the other errors, this one is raised without an activity id.
            context.addValidation(createValidationDto("channelTypeInvalid", "channelType", "General", "The channel type is invalid", context, ValidationType.ERROR));
        }
    }

    /**
     * Shared inbound pipeline checks. Event key detection must exist, and each custom delegate
     * field that holds text must pass the delegate-expression check. When deserializerType is
     * expression, the deserializer and payload extractor delegates must also be filled in.
     */
    protected void validateInboundChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode channelEventKeyDetection = modelNode.path("channelEventKeyDetection");
        // Only absence is checked here. An empty object still passes, and its contents are checked
        // by the json pointer and delegate checks further down.
        if (channelEventKeyDetection == null || channelEventKeyDetection.isMissingNode()) {
            ValidationDto validationDto = createValidationDto("eventKeyNotProvided", "Pipeline > Event key detection",
                    "Event key detection must be configured.", context, ValidationType.ERROR);
            validationDto.setActivityId("channelEventKeyDetection");
            context.addValidation(validationDto);
        }
        // These delegate checks report only text values that fail the check, so a missing field
        // raises nothing. Whether the field is required is decided separately below.
        validateDelegateExpression("eventFilterDelegateExpression", null, "eventFilteringBeanInvalid", "Pipeline > Event filtering",
                "Event filtering custom delegate bean implementation must be a backend expression.", context);
        validateDelegateExpression("payloadExtractorDelegateExpression", null, "eventPayloadBeanInvalid", "Pipeline > Event payload extraction",
                "Event payload custom delegate bean implementation must be a backend expression.", context);
        validateDelegateExpression("eventTransformerDelegateExpression", null, "eventTransformationBeanInvalid", "Pipeline > Event transformation",
                "Event transformer custom delegate bean implementation must be a backend expression.", context);

        validateDelegateExpression("deserializerDelegateExpression", null, "deserializationBeanInvalid", "Pipeline > Deserialization",
                "Deserialization custom delegate bean implementation must be a backend expression.", context);

        // Checks channelEventKeyDetection.jsonPointerExpression when it is text: "/orderId"
        // passes, while "orderId" is reported under the activity id
        // channelEventKeyDetection.jsonPointerExpression.
        validateJsonPointer("channelEventKeyDetection", "eventJsonPointerInvalid", "Event key detection",
                "Event key json pointer must start with a slash /.", context);

        validateDelegateExpression("channelEventKeyDetection", "delegateExpression", "eventKeyBeanInvalid", "Pipeline > Event key detection",
                "Event key custom delegate bean implementation must be a backend expression.", context);

        validateJsonPointer("channelEventTenantIdDetection", "tenantIdJsonPointerInvalid", "Tenant detection",
                "Tenant id json pointer must start with a slash /.", context);

        validateDelegateExpression("channelEventTenantIdDetection", "delegateExpression", "tenantIdBeanInvalid", "Pipeline > Tenant detection",
                "Tenant id custom delegate bean implementation must be a backend expression.", context);

        // The default of null keeps the comparison false when deserializerType is absent.
        String deserializerType = modelNode.path("deserializerType").asText(null);
        if (TYPE_EXPRESSION.equals(deserializerType)) {
            JsonNode deserializerDelegateExpression = modelNode.path("deserializerDelegateExpression");
            // A missing, non-text or whitespace-only value counts as not provided. The earlier
            // delegate check, by contrast, ignores non-text values entirely.
            if (!deserializerDelegateExpression.isTextual() || StringUtils.isBlank(deserializerDelegateExpression.asText())) {
                ValidationDto validationDto = createValidationDto("deserializationBeanNotProvided", "Pipeline > Deserialization",
                        "Deserialization custom delegate bean implementation must be provided.", context, ValidationType.ERROR);
                validationDto.setActivityId("deserializerDelegateExpression");
                context.addValidation(validationDto);
            }

            JsonNode payloadExtractorDelegateExpression = modelNode.path("payloadExtractorDelegateExpression");
            if (!payloadExtractorDelegateExpression.isTextual() || StringUtils.isBlank(payloadExtractorDelegateExpression.asText())) {
                ValidationDto validationDto = createValidationDto("eventPayloadExtractorBeanNotProvided", "Pipeline > Event payload",
                        "Payload extractor custom delegate bean implementation must be provided.", context, ValidationType.ERROR);
                validationDto.setActivityId("payloadExtractorDelegateExpression");
                context.addValidation(validationDto);
            }
        }
    }

    /**
     * Shared outbound check. A text serializer delegate must be a valid delegate expression, and
     * it becomes required when serializerType is expression.
     */
    protected void validateOutboundChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        validateDelegateExpression("serializerDelegateExpression", null, "serializationBeanInvalid", "Pipeline > Serializer",
                "Serialization custom delegate bean implementation must be a backend expression.", context);

        String serializerType = modelNode.path("serializerType").asText(null);
        if (TYPE_EXPRESSION.equals(serializerType)) {
            JsonNode serializerDelegateExpression = modelNode.path("serializerDelegateExpression");
            if (!serializerDelegateExpression.isTextual() || StringUtils.isBlank(serializerDelegateExpression.asText())) {
                ValidationDto validationDto = createValidationDto("serializationBeanNotProvided", "Pipeline > Serializer",
                        "Serializer custom delegate bean implementation must be provided.", context, ValidationType.ERROR);
                validationDto.setActivityId("serializerDelegateExpression");
                context.addValidation(validationDto);
            }
        }
    }

    /**
     * Kafka inbound needs topics or topicPartitions. Each topicPartitions entry needs a topic and
     * a non-empty partitions list of numbers, ranges or expressions. The optional retry settings
     * must be digit strings or expressions, and concurrency and custom properties are checked
     * last.
     */
    protected void validateInboundKafkaChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode topics = modelNode.path("topics");
        JsonNode topicPartitions = modelNode.path("topicPartitions");
        // The error is raised only when both lists are absent or empty arrays. One non-empty list
        // is enough.
        if ((topics.isMissingNode() || (topics.isArray() && topics.isEmpty()))
                && (topicPartitions.isMissingNode() || (topicPartitions.isArray() && topicPartitions.isEmpty()))) {
            ValidationDto validationDto = createValidationDto("kafkaTopicNotProvided", "Topic",
                    "At least one topic must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("topics");
            context.addValidation(validationDto);
        }
        // Topic names must be unique. For example, ["orders","audit","orders"] reports topics[2].
        validateDuplicates(context, topics, "kafkaDuplicateTopicProvided", "Topic", "Duplicate topic name found '%s'.", "topics");

        // A missing topicPartitions node is empty, so the loop is skipped rather than iterating a
        // missing node.
        if (!topicPartitions.isEmpty()) {
            int i = 0;
            for (JsonNode topicPartition : topicPartitions) {
                String topic = topicPartition.path("topic").asText(null);

                if (StringUtils.isBlank(topic)) {
                    ValidationDto validationDto = createValidationDto("kafkaTopicNotProvided", "Topic",
                            "Topic must be provided.", context, ValidationType.ERROR);
                    validationDto.setActivityId("topicPartitions[" + i + "].topic");
                    context.addValidation(validationDto);
                }

                JsonNode partitions = topicPartition.path("partitions");
                // An entry without partitions is reported under its own index, for example
                // topicPartitions[1].partitions.
                if (partitions.isMissingNode() || (partitions.isArray() && partitions.isEmpty())) {
                    ValidationDto validationDto = createValidationDto("kafkaTopicPartitionsNotProvided", "Topic partitions",
                            "Topic partitions must be provided.", context, ValidationType.ERROR);
                    validationDto.setActivityId("topicPartitions[" + i + "].partitions");
                    context.addValidation(validationDto);
                } else {
                    int j = 0;
                    for (JsonNode partition : partitions) {
                        // Numeric elements turn into their digits and pass, for example 3 becomes
                        // "3". Object elements turn into "", which the pattern's + rejects, so
                        // they are reported.
                        String partitionId = partition.asText("");
                        if (!KAFKA_TOPIC_PARTITION_MATCHER.matcher(partitionId).matches()) {
                            ValidationDto validationDto = createValidationDto("kafkaTopicPartitionInvalid", "Topic partitions",
                                    "Topic partitions must be numbers (e.g. 1-4,6) or a backend expression.", context, ValidationType.ERROR);
                            validationDto.setActivityId("topicPartitions[" + i + "].partitions[" + j + "]");
                            context.addValidation(validationDto);
                        }
                        j++;
                    }
                }

                i++;
            }
        }

        // All retry checks run only when a retry object exists. Within it, a JSON number skips the
        // text checks, and a text value that is not all digits must pass validateExpression.
        JsonNode retry = modelNode.path("retry");
        if (!retry.isMissingNode()) {
            // Any non-boolean goes to validateExpression. That helper reports only text values, so
            // an absent or numeric autoCreateTopics raises nothing.
            if (!retry.path("autoCreateTopics").isBoolean()) {
                validateExpression("retry", "autoCreateTopics", "kafkaRetryAutoCreateTopicsInvalidExpression", "Retry configuration", "Auto create topics must be a valid expression.", context);
            }

            JsonNode attempts = retry.path("attempts");
            // "3" passes the digit pattern. "three" goes to the expression check and is reported
            // under retry.attempts if it is not an expression.
            if (attempts.isTextual()) {
                if (!PATTERN_NUMBER.matcher(attempts.asText()).matches()) {
                    validateExpression("retry", "attempts", "kafkaRetryAttemptsInvalid", "Retry configuration", "Retry attempts must be a number or expression.", context);
                }
            }

            JsonNode numPartitions = retry.path("numPartitions");
            if (numPartitions.isTextual()) {
                if (!PATTERN_NUMBER.matcher(numPartitions.asText()).matches()) {
                    validateExpression("retry", "numPartitions", "kafkaNumPartitionsInvalid", "Retry configuration", "Number of partitions must be a number or expression.", context);
                }
            }

            JsonNode replicationFactor = retry.path("replicationFactor");
            if (replicationFactor.isTextual()) {
                if (!PATTERN_NUMBER.matcher(replicationFactor.asText()).matches()) {
                    validateExpression("retry", "replicationFactor", "kafkaReplicationFactorInvalid", "Retry configuration", "Replication factor must be a number or expression.", context);
                }
            }

            JsonNode nonBlockingBackOff = retry.path("nonBlockingBackOff");
            if (!nonBlockingBackOff.isMissingNode()) {
                JsonNode delay = nonBlockingBackOff.path("delay");
                // Text that is not all digits, such as "${retryDelay}", only gets the expression
                // check and skips the range check below.
                if (delay.isTextual() && !PATTERN_NUMBER.matcher(delay.asText()).matches()) {
                    validateExpression("retry", "nonBlockingBackOff", "delay", "kafkaDelayInvalid", "Retry configuration", "Delay must be a number or expression.", context);
                } else {
                    // Digit text and numbers are checked for a positive value. An absent delay
                    // reads as 0 here, so a nonBlockingBackOff object without delay is reported as
                    // too small, and so are "0" and 0. "500" passes.
                    int delayInt = delay.asInt();
                    if (delayInt < 1) {
                        ValidationDto validationDto = createValidationDto("kafkaDelayToSmall", "Retry configuration",
                                "Delay must be larger than 0.", context, ValidationType.ERROR);
                        validationDto.setActivityId("retry.nonBlockingBackOff.delay");
                        context.addValidation(validationDto);
                    }
                }

                JsonNode maxDelay = nonBlockingBackOff.path("maxDelay");
                if (maxDelay.isTextual()) {
                    if (!PATTERN_NUMBER.matcher(maxDelay.asText()).matches()) {
                        validateExpression("retry", "nonBlockingBackOff", "maxDelay", "kafkaMaxDelayInvalid", "Retry configuration", "Max interval must be a number or expression.", context);
                    }
                }

                JsonNode multiplier = nonBlockingBackOff.path("multiplier");
                if (multiplier.isTextual()) {
                    if (!PATTERN_NUMBER.matcher(multiplier.asText()).matches()) {
                        validateExpression("retry", "nonBlockingBackOff", "multiplier", "kafkaDelayMultiplierInvalid", "Retry configuration", "Multiplier must be a number or expression.", context);
                    }
                }
            }
        }

        // Concurrency is checked only when given as text, by validateConcurrencyLargerThanZero.
        JsonNode concurrency = modelNode.path("concurrency");
        validateConcurrencyLargerThanZero(context, concurrency, "kafkaConcurrencyInvalid");

        validateCustomProperties(context, modelNode, "kafkaCustomPropertiesInvalid");
    }

    /**
     * Outbound Kafka needs a non-blank text topic. The partition and record key providers are
     * checked only when they are given as text.
     */
    protected void validateOutboundKafkaChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode topic = modelNode.path("topic");
        // Any non-text topic, including a number, counts as not provided.
        if (!topic.isTextual() || StringUtils.isBlank(topic.asText())) {
            ValidationDto validationDto = createValidationDto("kafkaTopicNotProvided", "Topic",
                    "Topic must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("topic");
            context.addValidation(validationDto);
        }

        validateDelegateExpression("partition", "delegateExpression", "kafkaPartitionProviderInvalid", "Advanced",
                "The partition provider must be a valid delegate expression.", context);

        // A text roundRobin value that fails the partition pattern, such as "even", must be an
        // expression, or it is reported under partition.roundRobin.
        JsonNode roundRobin = modelNode.path("partition").path("roundRobin");
        if (roundRobin.isTextual()) {
            if (!KAFKA_TOPIC_PARTITION_MATCHER.matcher(roundRobin.asText()).matches()) {
                validateExpression("partition", "roundRobin", "kafkaPartitionRoundRobinProviderInvalid", "Advanced",
                        "The partition round robin provider must be a valid delegate expression.", context);
            }
        }

        validateDelegateExpression("recordKey", "delegateExpression", "kafkaRecordKeyProviderInvalid", "Advanced",
                "The record key provider must be a valid delegate expression.", context);
    }

    /**
     * Inbound JMS adds the concurrency check to the destination check that outbound JMS also uses.
     */
    protected void validateInboundJmsChannel(ScopedModelValidator.ValidationContext context) {

        validateJmsChannel(context);
        JsonNode modelNode = context.getNode();
        JsonNode concurrency = modelNode.path("concurrency");
        validateConcurrencyLargerThanZero(context, concurrency, "jmsConcurrencyInvalid");
    }

    /**
     * Shared by inbound and outbound JMS. It only requires a non-blank text destination.
     */
    protected void validateJmsChannel(ScopedModelValidator.ValidationContext context) {
        JsonNode modelNode = context.getNode();
        JsonNode destination = modelNode.path("destination");
        if (!destination.isTextual() || StringUtils.isBlank(destination.asText())) {
            ValidationDto validationDto = createValidationDto("jmsDestinationNotProvided", "Destination",
                    "Destination must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("destination");
            context.addValidation(validationDto);
        }
    }

    /**
     * Inbound RabbitMQ needs at least one queue, with unique queue names, and a positive
     * concurrency when concurrency is given as text.
     */
    protected void validateInboundRabbitMqChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode queues = modelNode.path("queues");
        if (queues.isMissingNode() || (queues.isArray() && queues.isEmpty())) {
            ValidationDto validationDto = createValidationDto("rabbitmqQueuesNotProvided", "Queues",
                    "At least one queue must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("queues");
            context.addValidation(validationDto);
        }
        validateDuplicates(context, queues, "rabbitmqDuplicateQueueName", "Queues", "Duplicate queue name found '%s'.", "queues");

        JsonNode concurrency = modelNode.path("concurrency");
        validateConcurrencyLargerThanZero(context, concurrency, "rabbitmqConcurrencyInvalid");
    }

    /**
     * Outbound RabbitMQ only requires a non-blank text routing key.
     */
    protected void validateOutboundRabbitMqChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode routingKey = modelNode.path("routingKey");
        if (!routingKey.isTextual() || StringUtils.isBlank(routingKey.asText())) {
            ValidationDto validationDto = createValidationDto("rabbitmqRoutingKeyNotProvided", "Routing key",
                    "Routing key must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("routingKey");
            context.addValidation(validationDto);
        }
    }

    /**
     * Inbound SQS adds, to the shared queue check, a range check on maxNumberOfMessages and
     * duration checks on visibilityTimeout and waitTime.
     */
    protected void validateInboundAwsSqsChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        validateAwsSqsChannel(context);

        JsonNode maxNumberOfMessages = modelNode.path("maxNumberOfMessages");
        if (!maxNumberOfMessages.isMissingNode()) {
            // asInt turns non-numeric text into 0, so "abc" passes. The inclusive range is 0 to
            // 10: 10 passes and 11 or -1 is reported.
            int maxNumberOfMessagesInt = maxNumberOfMessages.asInt();

            if (maxNumberOfMessagesInt < 0 || maxNumberOfMessagesInt > 10) {
                ValidationDto validationDto = createValidationDto("awsSqsMaximumNumberOfMessagesInvalid", "Maximum number of messages",
                        "The maximum number of messages must be between 0 and 10.", context, ValidationType.ERROR);
                validationDto.setActivityId("maxNumberOfMessages");
                context.addValidation(validationDto);
            }

        }

        // Each duration is checked only when it is text. The activity id is the field name itself.
        validateTimeDuration(context, modelNode, "visibilityTimeout", "awsSqsVisibilityTimeoutInvalid", "Visibility timeout",
                "The visibility timeout must be a positive valid ISO 8601 Duration.");

        validateTimeDuration(context, modelNode, "waitTime", "awsSqsWaitTimeInvalid", "Wait time",
                "The wait time must be a positive valid ISO 8601 Duration.");
    }

    /**
     * Reports a text field at path that is neither an ISO 8601 duration nor an expression, as
     * judged by ValidationUtils. An absent or numeric field raises nothing.
     */
    protected void validateTimeDuration(ScopedModelValidator.ValidationContext context, JsonNode modelNode, String path, String validationErrorCode, String validationName, String validationDescription) {
        JsonNode visibilityTimeout = modelNode.path(path);

        if (visibilityTimeout.isTextual()) {
            String durationText = visibilityTimeout.asText("");
            if (!ValidationUtils.isValidIso8601DurationOrExpression(durationText)) {
                ValidationDto validationDto = createValidationDto(validationErrorCode, validationName,
                        validationDescription, context, ValidationType.ERROR
                );
                validationDto.setActivityId(path);
                context.addValidation(validationDto);
            }
        }
    }

    /**
     * Shared by inbound and outbound SQS. It only requires a non-blank text queue.
     */
    protected void validateAwsSqsChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode queue = modelNode.path("queue");
        if (!queue.isTextual() || StringUtils.isBlank(queue.asText())) {
            ValidationDto validationDto = createValidationDto("awsSqsQueueNotProvided", "Queue",
                    "Queue must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("queue");
            context.addValidation(validationDto);
        }
    }

    /**
     * Outbound SNS needs a topic ARN beginning with "arn:". Its three optional providers are
     * checked only when given as text.
     */
    protected void validateAwsSnsOutboundChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode topicArn = modelNode.path("topicArn");
        // Only an empty value counts as missing here, so whitespace-only text moves on to the
        // prefix check and is reported as invalid instead.
        if (topicArn.isMissingNode() || StringUtils.isEmpty(topicArn.asText())) {
            ValidationDto validationDto = createValidationDto("awsSnsTopicArnNotProvided", "General",
                    "Topic ARN must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("topicArn");
            context.addValidation(validationDto);
        } else {
            String topicArnText = topicArn.asText();
            // The prefix check is case-sensitive: "arn:aws:sns:…" passes, while "ARN:…" and plain
            // topic names fail.
            if (!topicArnText.startsWith("arn:")) {
                ValidationDto validationDto = createValidationDto("awsSnsTopicArnInvalid", "General",
                        "Topic ARN must start with 'arn:'.", context, ValidationType.ERROR);
                validationDto.setActivityId("topicArn");
                context.addValidation(validationDto);
            }
        }

        validateDelegateExpression("groupId", "delegateExpression", "awsSnsGroupIdProviderBeanInvalid", "FIFO Settings",
                "Group ID custom delegate bean implementation must be a backend expression.", context);

        validateDelegateExpression("deduplicationId", "delegateExpression", "awsSnsDeduplicationIdProviderBeanInvalid", "FIFO Settings",
                "Deduplication ID custom delegate bean implementation must be a backend expression.", context);

        validateDelegateExpression("subject", "delegateExpression", "awsSnsSubjectProviderBeanInvalid", "Advanced",
                "Subject custom delegate bean implementation must be a backend expression.", context);

    }

    /**
     * Inbound mail checks the IMAP URL, whether credentials and an authenticator bean are given
     * together, the polling rate, tenant detection, the two subject regexes and custom properties.
     * It runs instead of the shared inbound checks.
     */
    protected void validateInboundEmailChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode url = modelNode.path("url");
        if (url.isMissingNode() || StringUtils.isBlank(url.asText())) {
            ValidationDto validationDto = createValidationDto("emailImapUrlMissing", "General",
                    "An IMAP URL must be configured to connect to the IMAP server.", context, ValidationType.ERROR);
            validationDto.setActivityId("url");
            context.addValidation(validationDto);
        } else {
            String imapUrl = url.asText();
            if (!(imapUrl.startsWith("imap://") || imapUrl.startsWith("imaps://"))) {
                if (!((imapUrl.contains("${") || imapUrl.contains("#{")) && (imapUrl.contains("}")))) {
                    ValidationDto validationDto = createValidationDto("emailImapUrlInvalid", "General",
                            "The IMAP URL is invalid, it is expected to start with imap:// or imaps://, or an expression.",
                            context, ValidationType.ERROR);
                    validationDto.setActivityId("url");
                    context.addValidation(validationDto);
                }
            }
        }

        JsonNode authentication = modelNode.path("authentication");
        if (!authentication.isMissingNode()) {
            JsonNode delegatingAuthenticator = authentication.path("delegatingAuthenticator");

            // The authenticator counts as given only if the field is present and not blank. Both
            // checks below depend on this.
            boolean isDelegatingAuthenticatorAvailable = !delegatingAuthenticator.isMissingNode() && StringUtils.isNotBlank(delegatingAuthenticator.asText());

            // A non-blank username together with an authenticator bean is reported on
            // authentication.username. A username on its own raises nothing.
            if (!authentication.path("username").isMissingNode() && StringUtils.isNotBlank(authentication.path("username").asText())
                    && isDelegatingAuthenticatorAvailable
            ) {
                ValidationDto validationDto = createValidationDto("emailCredentialsAndAuthenticationBeanProvided", "Advanced",
                        "Credentials and authentication bean name is provided. Remove the credentials since they won't be used.",
                        context, ValidationType.ERROR);
                validationDto.setActivityId("authentication.username");
                context.addValidation(validationDto);
            }

            if (isDelegatingAuthenticatorAvailable) {
                String delegatingAuthenticatorText = delegatingAuthenticator.asText();
                // The authenticator must be a plain bean name. Text containing "${" or "#{" along
                // with "}" is reported, so "myAuth" passes and "${myAuth}" fails.
                if ((delegatingAuthenticatorText.contains("${") || delegatingAuthenticatorText.contains("#{")) && (delegatingAuthenticatorText.contains("}"))) {
                    ValidationDto validationDto = createValidationDto("emailAuthenticationBeanInvalid", "Advanced",
                            "An expression is provided for the delegating authenticator, but a simple name of the bean is expected.",
                            context, ValidationType.ERROR);
                    validationDto.setActivityId("authentication.delegatingAuthenticator");
                    context.addValidation(validationDto);

                }
            }
        }

        JsonNode pollingRate = modelNode.path("pollingRate");
        if (!pollingRate.isMissingNode()) {
            // An empty pollingRate is skipped. Any other text, such as "PT30S" or an expression,
            // goes to the ISO 8601 check.
            if (!pollingRate.asText().isEmpty()) {
                String pollingRateText = pollingRate.asText();

                if (!ValidationUtils.isValidIso8601DurationOrExpression(pollingRateText)) {
                    ValidationDto validationDto = createValidationDto("emailPollingRateInvalid", "Advanced",
                            "The polling rate needs to be a valid ISO 8601 duration.",
                            context, ValidationType.ERROR);
                    validationDto.setActivityId("pollingRate");
                    context.addValidation(validationDto);
                }
            }
        }

        // Only the tenant delegate is checked here. The shared inbound json pointer check for
        // tenant detection is not run for mail.
        validateDelegateExpression("channelEventTenantIdDetection", "delegateExpression",
                "emailTenantDetectionExpressionInvalid", "Tenant detection",
                "The tenant delegation bean expression is invalid, a valid expression must be provided.",
                context
        );

        // A subject tenant pattern, when given, must be a valid regex with a bracketed group that
        // captures the tenant.
        validateRegex(
                modelNode.path("channelEventTenantIdDetection").path("subjectTenantPattern"),
                context,
                "emailTenantSubjectPatternMissingGroup",
                "Tenant detection",
                "The tenant subject pattern does not contain a group, a group with round braces must be provided returning the tenant.",
                "channelEventTenantIdDetection.subjectTenantPattern",
                "emailTenantSubjectPatternInvalid"
        );

        validateRegex(
                modelNode.path("subjectCorrelationPattern"),
                context,
                "emailSubjectCorrelationPatternMissingGroup",
                "Advanced",
                "The subject correlation pattern does not contain a group, a group with round braces must be provided returning the subject correlation.",
                "subjectCorrelationPattern",
                "emailSubjectCorrelationPatternInvalid"
        );

        validateCustomProperties(context, modelNode, "emailCustomPropertiesInvalid");
    }

    /**
     * Inbound Camel only requires a non-blank source URI that contains a colon: "direct:start"
     * passes, while "start" is reported.
     */
    protected void validateInboundCamelChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode sourceUri = modelNode.path("sourceUri");
        if (sourceUri.isMissingNode() || StringUtils.isBlank(sourceUri.asText())) {
            ValidationDto validationDto = createValidationDto("camelSourceUriNotProvided", "General",
                    "The source uri must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("sourceUri");
            context.addValidation(validationDto);
        } else {
            if (!sourceUri.asText().contains(":")) {
                ValidationDto validationDto = createValidationDto("camelSourceUriInvalid", "General",
                        "The source uri must have a scheme.", context, ValidationType.ERROR);
                validationDto.setActivityId("sourceUri");
                context.addValidation(validationDto);
            }
        }
    }

    /**
     * Outbound Camel applies the same rule to destination: it must not be blank and must contain a
     * colon, as in "jms:queue:orders".
     */
    protected void validateOutboundCamelChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode destination = modelNode.path("destination");
        if (destination.isMissingNode() || StringUtils.isBlank(destination.asText())) {
            ValidationDto validationDto = createValidationDto("camelDestinationNotProvided", "General",
                    "The destination must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("destination");
            context.addValidation(validationDto);
        } else {
            if (!destination.asText().contains(":")) {
                ValidationDto validationDto = createValidationDto("camelDestinationInvalid", "General",
                        "The destination must have a scheme.", context, ValidationType.ERROR);
                validationDto.setActivityId("destination");
                context.addValidation(validationDto);
            }
        }
    }
    /**
     * Reports each repeated name after its first use. For example, names a, b, a report
     * customProperties[2].name with the message for 'a'.
     */
    protected void validateCustomProperties(ScopedModelValidator.ValidationContext context, JsonNode modelNode, String errorCode) {
        JsonNode customProperties = modelNode.path("customProperties");
        if (customProperties.isArray() && !customProperties.isEmpty()) {
            Set<String> existingNames = new HashSet<>();
            int i = 0;
            for (JsonNode customProperty : customProperties) {
                // A property without a name reads as null. The set accepts null, so a second
                // nameless property is reported with the name 'null'.
                String currentName = customProperty.path("name").asText(null);
                if (existingNames.contains(currentName)) {
                    ValidationDto validationDto = createValidationDto(errorCode, "Advanced",
                            String.format("Two properties provided with the name '%s'.", currentName), context, ValidationType.ERROR);
                    validationDto.setActivityId("customProperties[" + i + "].name");
                    context.addValidation(validationDto);
                }

                // Added after the check, so the first occurrence is never reported and only later
                // repeats are.
                existingNames.add(currentName);
                i++;
            }
        }
    }

    /**
     * A blank or missing pattern is skipped. Otherwise two independent checks run, so one pattern
     * can raise both errors: one for a syntax error reported by ValidationUtils, and one for a
     * missing bracketed group.
     */
    protected void validateRegex(JsonNode regex, ScopedModelValidator.ValidationContext context, String errorCodeGroup, String errorName, String errorDescription, String errorPath, String errorCodeInvalid) {
        if (regex.isMissingNode() || StringUtils.isBlank(regex.asText())) {
            return;
        }

        String text = regex.asText();
        String regexErrorMessage = ValidationUtils.getRegexErrorMessage(text);
        // The description is the message returned by ValidationUtils, not a fixed text, while the
        // code and activity id come from the caller.
        if (regexErrorMessage != null) {
            ValidationDto validationDto = createValidationDto(errorCodeInvalid, errorName,
                    regexErrorMessage, context, ValidationType.ERROR);
            validationDto.setActivityId(errorPath);
            context.addValidation(validationDto);
        }

        // Only the presence of a "(" followed later by a ")" is checked. The text is not parsed
        // for a real capturing group.
        if (!SUBJECT_PATTERN.matcher(text).matches()) {
            ValidationDto validationDto = createValidationDto(errorCodeGroup, errorName,
                    errorDescription, context, ValidationType.ERROR);
            validationDto.setActivityId(errorPath);
            context.addValidation(validationDto);
        }
    }

    /**
     * Inbound REST needs at least one authorized user or group. Both lists must be absent or empty
     * for the error to be raised.
     */
    protected void validateInboundRestChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode authorizedUsers = modelNode.path("authorizedUsers");
        JsonNode authorizedGroups = modelNode.path("authorizedGroups");
        if ((authorizedUsers.isMissingNode() || (authorizedUsers.isArray() && authorizedUsers.isEmpty()))
                && (authorizedGroups.isMissingNode() || (authorizedGroups.isArray() && authorizedGroups.isEmpty()))) {
            ValidationDto validationDto = createValidationDto("restAuthorizedMissing", "General",
                    "Either authorized users or authorized group should be configured.", context, ValidationType.ERROR);
            // The error is always attached to authorizedGroups, even though setting either list
            // clears it.
            validationDto.setActivityId("authorizedGroups");
            context.addValidation(validationDto);
        }
    }

    /**
     * Custom (expression) channels, inbound or outbound, need an adapter delegate expression that
     * passes the delegate-expression check.
     */
    protected void validateCustomChannel(ScopedModelValidator.ValidationContext context) {

        JsonNode modelNode = context.getNode();

        JsonNode adapterDelegateExpression = modelNode.path("adapterDelegateExpression");
        // Only an absent or empty value counts as not provided. Whitespace-only text moves on to
        // the delegate check below.
        if (adapterDelegateExpression.isMissingNode() || StringUtils.isEmpty(adapterDelegateExpression.asText())) {
            ValidationDto validationDto = createValidationDto("customAdapterBeanNotProvided", "General",
                    "Adapter delegate expression must be provided.", context, ValidationType.ERROR);
            validationDto.setActivityId("adapterDelegateExpression");
            context.addValidation(validationDto);
        }

        validateDelegateExpression("adapterDelegateExpression", null, "customAdapterBeanInvalid", "General",
                "Adapter delegate expression implementation must be a backend expression.", context);
    }

    /**
     * Reads path, or path.subPath when subPath is not null, and reports a text value that
     * ValidationUtils does not accept as a delegate expression. Absent, numeric or object nodes
     * are ignored, so presence must be checked separately by callers.
     */
    protected void validateDelegateExpression(String path, String subPath, String errorCode, String errorName, String errorMessage, ScopedModelValidator.ValidationContext context) {
        JsonNode node = context.getNode().path(path);
        String subPathText = "";
        if (subPath != null) {
            node = node.path(subPath);
            // Builds the activity id suffix. With the arguments ("partition",
            // "delegateExpression") the id becomes partition.delegateExpression.
            subPathText = "." + subPath;
        }

        if (node.isTextual()) {
            String delegateExpression = node.asText();
            if (!ValidationUtils.isDelegateExpression(delegateExpression)) {
                ValidationDto validationDto = createValidationDto(errorCode, errorName,
                        errorMessage, context, ValidationType.ERROR
                );
                validationDto.setActivityId(path + subPathText);
                context.addValidation(validationDto);
            }
        }
    }

    /**
     * Same lookup and reporting as validateDelegateExpression, but text must pass
     * ValidationUtils.isExpression. Callers use it after deciding that a value is not a plain
     * number.
     */
    protected void validateExpression(String path, String subPath, String errorCode, String errorName, String errorMessage, ScopedModelValidator.ValidationContext context) {
        JsonNode node = context.getNode().path(path);
        String subPathText = "";
        if (subPath != null) {
            node = node.path(subPath);
            subPathText = "." + subPath;
        }

        if (node.isTextual()) {
            String delegateExpression = node.asText();
            if (!ValidationUtils.isExpression(delegateExpression)) {
                ValidationDto validationDto = createValidationDto(errorCode, errorName,
                        errorMessage, context, ValidationType.ERROR
                );
                validationDto.setActivityId(path + subPathText);
                context.addValidation(validationDto);
            }
        }
    }

    /**
     * Three-level form used for retry.nonBlockingBackOff fields. The activity id is always the
     * full path, such as retry.nonBlockingBackOff.delay.
     */
    protected void validateExpression(String path, String subPath, String subSubPath, String errorCode, String errorName, String errorMessage, ScopedModelValidator.ValidationContext context) {
        JsonNode node = context.getNode().path(path).path(subPath).path(subSubPath);
        String subPathText = "." + subPath + "." + subSubPath;

        if (node.isTextual()) {
            String delegateExpression = node.asText();
            if (!ValidationUtils.isExpression(delegateExpression)) {
                ValidationDto validationDto = createValidationDto(errorCode, errorName,
                        errorMessage, context, ValidationType.ERROR
                );
                validationDto.setActivityId(path + subPathText);
                context.addValidation(validationDto);
            }
        }
    }

    /**
     * Checks the jsonPointerExpression child of path only when it is text. The error name is
     * prefixed with "Pipeline > " here, so callers pass just the section name.
     */
    protected void validateJsonPointer(String path, String errorCode, String errorName, String errorMessage, ScopedModelValidator.ValidationContext context) {
        JsonNode modelNode = context.getNode();

        JsonNode jsonPointerExpression = modelNode.path(path).path("jsonPointerExpression");
        if (jsonPointerExpression.isTextual()) {
            String jsonPointerExpressionText = jsonPointerExpression.asText();
            if (!jsonPointerExpressionText.startsWith("/")) {
                ValidationDto validationDto = createValidationDto(errorCode, "Pipeline > " + errorName,
                        errorMessage, context, ValidationType.ERROR
                );
                validationDto.setActivityId(path + ".jsonPointerExpression");
                context.addValidation(validationDto);
            }
        }
    }

    /**
     * Same first-seen rule as validateCustomProperties, but on the elements themselves. It runs
     * only for a non-empty array, and the message is formatted with the repeated value through %s.
     */
    protected void validateDuplicates(ScopedModelValidator.ValidationContext context, JsonNode names, String validationErrorCode, String validationName, String validationMessage, String validationPath) {
        if (names.isArray() && !names.isEmpty()) {
            Set<String> existingNames = new HashSet<>();
            int i = 0;
            for (JsonNode name : names) {
                // Non-text elements give their text form, and objects give "", so two object
                // elements are also reported as duplicates.
                String currentName = name.asText(null);
                if (existingNames.contains(currentName)) {
                    ValidationDto validationDto = createValidationDto(validationErrorCode, validationName,
                            String.format(validationMessage, currentName), context, ValidationType.ERROR);
                    validationDto.setActivityId(validationPath + "[" + i + "]");
                    context.addValidation(validationDto);
                }

                existingNames.add(currentName);
                i++;
            }
        }
    }

    /**
     * Checks only a text concurrency. asInt parses "4" as 4, which passes. "0", "-2" and any text
     * that does not parse as an int, such as an expression, read as 0 or below and are reported. A
     * JSON number is never checked.
     */
    protected void validateConcurrencyLargerThanZero(ScopedModelValidator.ValidationContext context, JsonNode concurrency, String concurrencyInvalidErrorCode) {
        if (!concurrency.isMissingNode() && concurrency.isTextual()) {
            int concurrencyValue = concurrency.asInt();

            if (concurrencyValue <= 0) {
                ValidationDto validationDto = createValidationDto(concurrencyInvalidErrorCode, "Concurrency",
                        "Concurrency must be larger than 0.", context, ValidationType.ERROR);
                validationDto.setActivityId("concurrency");
                context.addValidation(validationDto);
            }

        }
    }

    /**
     * Supplies the name of this validator's validation set from the constant.
     */
    @Override
    protected String getValidatorSetName() {
        return VALIDATION_SET_NAME;
    }

}
