/*
 * Converts between Flowable BPMN model objects and the editor's JSON property nodes in both
 * directions, and also builds shape, bounds and position nodes and extension elements and
 * attributes. The "...ToJson" methods read model parts such as listeners, messages, signals, data
 * objects and indexing filters and write them, mostly as "items" arrays, under named keys of a
 * properties node. The "convertJsonTo..." and "parse..." methods read those same keys back, skip
 * entries missing a required value, and attach the result to a process, flow element or model.
 * addRemainingAttributes fills the properties node from extension elements and field extensions,
 * guided by the stencil's property definitions, and finishes by writing the stencil id and super
 * id. Stencil ids taken from JSON or from elements pass through convertOldStencilIdToNew, which
 * maps legacy ids to current ones; the shared state is one ObjectMapper, an ISO date parser and
 * the legacy id table filled in the static block.
 */
package com.jalvibex.editor.language.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.editor.constants.EditorJsonConstants;
import com.jalvibex.editor.constants.NamespaceConstants;
import com.jalvibex.editor.constants.StencilConstants;
import com.jalvibex.editor.language.json.converter.util.BpmnConverterUtil;
import com.jalvibex.editor.language.json.converter.util.CollectionUtils;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.LinkedCaseInsensitiveMap;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.flowable.bpmn.model.BaseElement;
import org.flowable.bpmn.model.BooleanDataObject;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.DateDataObject;
import org.flowable.bpmn.model.DoubleDataObject;
import org.flowable.bpmn.model.EventListener;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.FieldExtension;
import org.flowable.bpmn.model.FlowElement;
import org.flowable.bpmn.model.FlowableListener;
import org.flowable.bpmn.model.GraphicInfo;
import org.flowable.bpmn.model.HasExtensionAttributes;
import org.flowable.bpmn.model.IntegerDataObject;
import org.flowable.bpmn.model.ItemDefinition;
import org.flowable.bpmn.model.LongDataObject;
import org.flowable.bpmn.model.Message;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.Signal;
import org.flowable.bpmn.model.StringDataObject;
import org.flowable.bpmn.model.TaskWithFieldExtensions;
import org.flowable.bpmn.model.UserTask;
import org.flowable.bpmn.model.ValuedDataObject;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constants such as STENCIL_ATTRIBUTES and OLD_STENCIL_ATTRIBUTES come from the implemented
 * interfaces and are used here unqualified.
 */
public class BpmnJsonConverterUtil implements EditorJsonConstants, StencilConstants, NamespaceConstants {

	private static final Logger LOGGER = LoggerFactory.getLogger(BpmnJsonConverterUtil.class);

	/**
	 * Shared Joda parser for data-object date values. It accepts ISO-8601 date and date-time text,
	 * while convertDataPropertiesToJson writes dates back out with a fixed pattern.
	 */
	private static DateTimeFormatter dateTimeFormatter = ISODateTimeFormat.dateTimeParser();

	/**
	 * Creates the nodes built in this class, except in convertAllowedHistoricVariablesToJson,
	 * which uses the caller's mapper. Its readTree also parses data properties that arrive as a
	 * JSON string.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Stencil property types whose values are lists. When such a property also has complex items,
	 * each matching extension element becomes one item object in an array instead of a single
	 * value.
	 */
	private static final Set<String> ITEMS_PROPERTY_TYPES = new HashSet<>(Arrays.asList("Complex", "FormList", "BasicFormList", "DataTableColumns"));

	/**
	 * Type names compared with property.getType() to choose how extension element text is
	 * converted. Boolean text becomes a JSON boolean; Integer and Float text both become JSON
	 * doubles.
	 */
	private static final String TYPE_PROPERTY_TREEVIEW = "TreeView";

	private static final String TYPE_PROPERTY_BOOLEAN = "Boolean";
	
	/**
	 * Integer values are still written as doubles, so "7" ends up as 7.0 in the JSON.
	 */
	private static final String TYPE_PROPERTY_INTEGER = "Integer";
	
	private static final String TYPE_PROPERTY_FLOAT = "Float";

	/**
	 * Maps legacy stencil ids to current ones. Several legacy spellings share one target: both
	 * CloudPool and Cloud_Pool give Pool. Targets do not always keep the old suffix:
	 * CloudIntermediateTimerEventCatching becomes IntermediateTimerEvent and CloudDmnTask becomes
	 * DecisionTask. Only convertOldStencilIdToNew reads this map.
	 */
	private static Map<String, String> OLD_STENCIL_ID_TO_NEW_STENCIL_ID = new LinkedCaseInsensitiveMap();

	static {
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("audittask", "AuditTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("serviceregistrytask", "ServiceRegistryTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("variableactivity", "VariableActivity");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudStartNoneEvent", "StartNoneEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_StartNoneEvent", "StartNoneEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudFormTask", "FormTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_FormTask", "FormTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudSubprocess", "ExpandedSubProcess");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_Subprocess", "ExpandedSubProcess");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudAdhocSubProcess", "AdhocSubProcess");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudCallActivity", "CallActivity");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_CallActivity", "CallActivity");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudExclusiveDatabasedGateway", "Exclusive_Databased_Gateway");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_ExclusiveDatabasedGateway", "Exclusive_Databased_Gateway");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateTimerEventBoundary", "IntermediateTimerEventBoundary");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_IntermediateTimerEventBoundary", "IntermediateTimerEventBoundary");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudPool", "Pool");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_Pool", "Pool");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudLane", "Lane");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_Lane", "Lane");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudEndNoneEvent", "EndNoneEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_EndNoneEvent", "EndNoneEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudStartTimerEvent", "StartTimerEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudStartSignalEvent", "StartSignalEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudStartMessageEvent", "StartMessageEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudStartErrorEvent", "StartErrorEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudServiceTask", "ServiceTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudScriptTask", "ScriptTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudBusinessRuleTask", "BusinessRuleTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudReceiveTask", "ReceiveTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudManualTask", "ManualTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudEmailTask", "EmailTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudCamelTask", "CamelTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudShellTask", "ShellTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudHttpTask", "HttpTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudMuleTask", "MuleTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudDmnTask", "DecisionTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudCaseTask", "CaseTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("Cloud_CaseTask", "CaseTask");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudCollapsedSubprocess", "CollapsedSubprocess");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudEventSubprocess", "EventSubprocess");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudParallelGateway", "ParallelGateway");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudInclusiveGateway", "InclusiveGateway");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudEventbasedGateway", "EventbasedGateway");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateErrorEventBoundary", "IntermediateErrorEventBoundary");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateSignalEventBoundary", "IntermediateSignalEventBoundary");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateMessageEventBoundary", "IntermediateMessageEventBoundary");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateCancelEventBoundary", "IntermediateCancelEventBoundary");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateCompensationEventBoundary", "IntermediateCompensationEventBoundary");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateTimerEventCatching", "IntermediateTimerEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateSignalEventCatching", "IntermediateSignalEventCatching");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateMessageEventCatching", "IntermediateMessageEventCatching");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateThrowingEvent", "IntermediateThrowingEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudIntermediateSignalEventThrowing", "IntermediateSignalEventThrowing");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudEndErrorEvent", "EndErrorEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudEndCancelEvent", "EndCancelEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudEndTerminateEvent", "EndTerminateEvent");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudSequenceFlow", "SequenceFlow");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudAssociationUndirected", "AssociationUndirected");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudMessageFlow", "MessageFlow");
		OLD_STENCIL_ID_TO_NEW_STENCIL_ID.put("CloudTextAnnotation", "TextAnnotation");
	}

	/**
	 * Constructs a child shape node with bounds, resource id, an empty childShapes array and a stencil
	 */
	public static ObjectNode createChildShape(String id, String type, double lowerRightX, double lowerRightY, double upperLeftX, double upperLeftY) {
		ObjectNode shapeNode = objectMapper.createObjectNode();
		shapeNode.set("bounds", createBoundsNode(lowerRightX, lowerRightY, upperLeftX, upperLeftY));
		shapeNode.put("resourceId", id);
		// An empty childShapes array is always present, so callers can append nested shapes to it
		// without a null check.
		ArrayNode shapesArrayNode = objectMapper.createArrayNode();
		shapeNode.set("childShapes", shapesArrayNode);
		ObjectNode stencilNode = objectMapper.createObjectNode();
		stencilNode.put("id", type);
		shapeNode.set("stencil", stencilNode);
		return shapeNode;
	}

	/**
	 * Constructs a child shape node with resource id, an empty childShapes array and a stencil
	 */
	public static ObjectNode createChildShape(String id, String type) {
		// Builds the same node as the other overload, but without a bounds entry.
		ObjectNode shapeNode = objectMapper.createObjectNode();
		shapeNode.put("resourceId", id);
		ArrayNode shapesArrayNode = objectMapper.createArrayNode();
		shapeNode.set("childShapes", shapesArrayNode);
		ObjectNode stencilNode = objectMapper.createObjectNode();
		stencilNode.put("id", type);
		shapeNode.set("stencil", stencilNode);
		return shapeNode;
	}

	/**
	 * Constructs a bounds node with lower right and upper left positions
	 */
	public static ObjectNode createBoundsNode(double lowerRightX, double lowerRightY, double upperLeftX, double upperLeftY) {
		ObjectNode boundsNode = objectMapper.createObjectNode();
		// Corners are stored as two nested {x, y} objects. A 100 by 80 shape at (100, 40) has
		// lowerRight (200, 120) and upperLeft (100, 40).
		boundsNode.set("lowerRight", createPositionNode(lowerRightX, lowerRightY));
		boundsNode.set("upperLeft", createPositionNode(upperLeftX, upperLeftY));
		return boundsNode;
	}

	/**
	 * Constructs a position node with x,y coordinates
	 */
	public static ObjectNode createPositionNode(double x, double y) {
		ObjectNode positionNode = objectMapper.createObjectNode();
		positionNode.put("x", x);
		positionNode.put("y", y);
		return positionNode;
	}

	/**
	 * Constructs a node holding only the resourceId
	 */
	public static ObjectNode createResourceNode(String id) {
		ObjectNode resourceNode = objectMapper.createObjectNode();
		resourceNode.put("resourceId", id);
		return resourceNode;
	}

	/**
	 * Determines the stencil id on the passed in model node
	 */
	public static String determineStencilId(JsonNode objectNode) {
		// The id under the properties node wins; the editor stencil id is used only when that one
		// is null or empty. Either result then goes through the legacy table, so
		// "CloudServiceTask" comes back as "ServiceTask".
		String stencilId = CommonJsonUtil.getPropertiesStencilId(objectNode);
		if (StringUtils.isEmpty(stencilId)) {
			stencilId = CommonJsonUtil.getEditorStencilId(objectNode);
		}

		return convertOldStencilIdToNew(stencilId);
	}

	/**
	 * Like determineStencilId, but prefers the super stencil id, then falls back to the editor
	 * stencil id, then maps legacy ids.
	 */
	public static String determineSuperStencilId(JsonNode objectNode) {
		String stencilId = CommonJsonUtil.getSuperStencilId(objectNode);
		if (StringUtils.isEmpty(stencilId)) {
			stencilId = CommonJsonUtil.getEditorStencilId(objectNode);
		}
		return convertOldStencilIdToNew(stencilId);
	}

	/**
	 * Returns the first candidate that appears in allowedStencilTypes, checking the stencil id,
	 * then the super stencil id, then the parent stencil ids in list order. When none is allowed,
	 * the super stencil id is returned anyway, possibly null, so callers must still check it.
	 * Example: stencil "A" and super "B" are not allowed and the parents are ["C", "D"]; if only
	 * "D" is allowed the result is "D", and if neither is allowed it is "B".
	 */
	public static String getHierarchicalStencilId(JsonNode objectNode, List<String> allowedStencilTypes) {
		// check the stencil ID first
		String stencilId = determineStencilId(objectNode);

		if (stencilId == null || !allowedStencilTypes.contains(stencilId)) {

			// check the super stencil ID second
			stencilId = determineSuperStencilId(objectNode);
			if (stencilId == null || !allowedStencilTypes.contains(stencilId)) {

				// finally check all the parent stencil Ids
				List<String> parentStencilIds = CommonJsonUtil.getParentStencilIds(objectNode);
				for (String parentId : parentStencilIds) {
					if (allowedStencilTypes.contains(parentId)) {
						return parentId;
					}
				}
			}
		}
		return stencilId;
	}

	/**
	 * Writes each message as an object with message_id, message_name and message_item_ref into a
	 * "messages" array. set replaces any existing "messages" value, and an empty collection yields
	 * an empty array.
	 */
	public static void convertMessagesToJson(Collection<Message> messages, ObjectNode propertiesNode) {
		String propertyName = "messages";
		ArrayNode messagesNode = objectMapper.createArrayNode();
		for (Message message : messages) {
			ObjectNode propertyItemNode = objectMapper.createObjectNode();
			propertyItemNode.put("message_id", message.getId());
			propertyItemNode.put("message_name", message.getName());
			propertyItemNode.put("message_item_ref", message.getItemRef());
			messagesNode.add(propertyItemNode);
		}
		propertiesNode.set(propertyName, messagesNode);
	}

	/**
	 * Both listener kinds use an "items" array; only the property key differs. The implementation
	 * goes under the key named by its type: class, expression, or delegateexpression in lower
	 * case. A listener with any other implementation type gets no implementation key.
	 * parseListeners reads these same keys back.
	 */
	public static void convertListenersToJson(List<FlowableListener> listeners, boolean isExecutionListener, ObjectNode propertiesNode) {
		String propertyName = null;
		String valueName = null;
		if (isExecutionListener) {
			propertyName = "executionlistener";
			valueName = "items";
		} else {
			propertyName = "tasklistener";
			valueName = "items";
		}

		ObjectNode listenersNode = objectMapper.createObjectNode();
		ArrayNode itemsNode = objectMapper.createArrayNode();
		for (FlowableListener listener : listeners) {
			ObjectNode propertyItemNode = objectMapper.createObjectNode();
			propertyItemNode.put("event", listener.getEvent());
			if ("class".equals(listener.getImplementationType())) {
				propertyItemNode.put("class", listener.getImplementation());

			} else if ("expression".equals(listener.getImplementationType())) {
				propertyItemNode.put("expression", listener.getImplementation());

			} else if ("delegateExpression".equals(listener.getImplementationType())) {
				propertyItemNode.put("delegateexpression", listener.getImplementation());
			}

			// Fields are written only when the listener has some. Each field keeps its name plus
			// whichever of string value and expression is non-empty, possibly both.
			if (CollectionUtils.isNotEmpty(listener.getFieldExtensions())) {
				ArrayNode fieldsArray = objectMapper.createArrayNode();
				for (FieldExtension fieldExtension : listener.getFieldExtensions()) {
					ObjectNode fieldNode = objectMapper.createObjectNode();
					fieldNode.put("name", fieldExtension.getFieldName());
					if (StringUtils.isNotEmpty(fieldExtension.getStringValue())) {
						fieldNode.put("stringvalue", fieldExtension.getStringValue());
					}
					if (StringUtils.isNotEmpty(fieldExtension.getExpression())) {
						fieldNode.put("expression", fieldExtension.getExpression());
					}
					fieldsArray.add(fieldNode);
				}
				propertyItemNode.set("fields", fieldsArray);
			}
			itemsNode.add(propertyItemNode);
		}
		listenersNode.set(valueName, itemsNode);
		propertiesNode.set(propertyName, listenersNode);
	}

	/**
	 * Each listener becomes one item holding the comma-separated events text, its implementation
	 * under a type-specific key, a readable "implementation" summary and, when present, the entity
	 * type.
	 */
	public static void convertEventListenersToJson(List<EventListener> listeners, ObjectNode propertiesNode) {
		ObjectNode listenersNode = objectMapper.createObjectNode();
		ArrayNode itemsNode = objectMapper.createArrayNode();
		for (EventListener listener : listeners) {
			ObjectNode propertyItemNode = objectMapper.createObjectNode();

			if (StringUtils.isNotEmpty(listener.getEvents())) {
				ArrayNode eventArrayNode = objectMapper.createArrayNode();
				String[] eventArray = listener.getEvents().split(",");
				for (String eventValue : eventArray) {
					if (StringUtils.isNotEmpty(eventValue.trim())) {
						ObjectNode eventNode = objectMapper.createObjectNode();
						eventNode.put("event", eventValue.trim());
						eventArrayNode.add(eventNode);
					}
				}
				// The events string is stored unchanged, so "a, b" stays a single string.
				propertyItemNode.put("event", listener.getEvents());
			}

			String implementationText = null;
			if ("class".equals(listener.getImplementationType())) {
				propertyItemNode.put("class", listener.getImplementation());
				implementationText = listener.getImplementation();

			} else if ("delegateExpression".equals(listener.getImplementationType())) {
				propertyItemNode.put("delegateexpression", listener.getImplementation());
				implementationText = listener.getImplementation();

			} else if ("throwErrorEvent".equals(listener.getImplementationType())) {
				// The rethrow types share rethrowevent, rethrowtype and rethrowname, and
				// parseEventListeners reverses this mapping. For example, throwErrorEvent with
				// implementation "E1" becomes rethrowtype "error", rethrowname "E1" and the
				// summary "Rethrow as error E1".
				propertyItemNode.put("rethrowevent", true);
				propertyItemNode.put("rethrowtype", "error");
				propertyItemNode.put("rethrowname", listener.getImplementation());
				implementationText = "Rethrow as error " + listener.getImplementation();

			} else if ("throwMessageEvent".equals(listener.getImplementationType())) {
				propertyItemNode.put("rethrowevent", true);
				propertyItemNode.put("rethrowtype", "message");
				propertyItemNode.put("rethrowname", listener.getImplementation());
				implementationText = "Rethrow as message " + listener.getImplementation();

			} else if ("throwSignalEvent".equals(listener.getImplementationType())) {
				propertyItemNode.put("rethrowevent", true);
				propertyItemNode.put("rethrowtype", "signal");
				propertyItemNode.put("rethrowname", listener.getImplementation());
				implementationText = "Rethrow as signal " + listener.getImplementation();

			} else if ("throwGlobalSignalEvent".equals(listener.getImplementationType())) {
				propertyItemNode.put("rethrowevent", true);
				// Global signals store rethrowtype "globalSignal" but use the same "Rethrow as
				// signal" summary text as plain signals, so only rethrowtype tells them apart.
				propertyItemNode.put("rethrowtype", "globalSignal");
				propertyItemNode.put("rethrowname", listener.getImplementation());
				implementationText = "Rethrow as signal " + listener.getImplementation();
			}

			// implementationText stays null for an unrecognised implementation type, so no summary
			// is written.
			if (StringUtils.isNotEmpty(implementationText)) {
				propertyItemNode.put("implementation", implementationText);
			}

			if (StringUtils.isNotEmpty(listener.getEntityType())) {
				propertyItemNode.put("entitytype", listener.getEntityType());
			}

			itemsNode.add(propertyItemNode);
		}
		listenersNode.set("items", itemsNode);

		propertiesNode.set("eventlisteners", listenersNode);
	}

	/**
	 * Signals are written only when the model's list is non-null. An empty list still produces
	 * signaldefinitions with an empty items array, and putObject replaces any existing
	 * signaldefinitions value.
	 */
	public static void convertSignalDefinitionsToJson(BpmnModel bpmnModel, ObjectNode propertiesNode) {
		if (bpmnModel.getSignals() != null) {
			ObjectNode signalDefinitions = propertiesNode.putObject("signaldefinitions");
			ArrayNode items = signalDefinitions.putArray("items");

			for (Signal signal : bpmnModel.getSignals()) {
				ObjectNode signalNode = items.addObject();
				signalNode.put("id", signal.getId());
				signalNode.put("name", signal.getName());
				signalNode.put("scope", signal.getScope());
			}
		}
	}

	/**
	 * Unlike the Collection overload, this writes only id and name, under
	 * messagedefinitions.items. That is the shape convertJsonToMessages and parseMessages read
	 * back.
	 */
	public static void convertMessagesToJson(BpmnModel bpmnModel, ObjectNode propertiesNode) {
		if (bpmnModel.getMessages() != null) {
			ObjectNode messageDefinitions = propertiesNode.putObject("messagedefinitions");
			ArrayNode items = messageDefinitions.putArray("items");

			for (Message message : bpmnModel.getMessages()) {
				ObjectNode messageNode = items.addObject();
				messageNode.put("id", message.getId());
				messageNode.put("name", message.getName());
			}
		}
	}

	/**
	 * Uses the mapper passed in rather than the class's own. A null or empty list leaves the
	 * properties node untouched instead of writing an empty items array. Each element's text
	 * becomes one {variable: text} item, the shape convertJsonToAllowedHistoricVariables reads.
	 */
	public static void convertAllowedHistoricVariablesToJson(String propertyName, List<ExtensionElement> extensionElements, ObjectNode propertiesNode,
			ObjectMapper objectMapper) {
		if (CollectionUtils.isEmpty(extensionElements)) {
			return;
		}

		ObjectNode objectsNode = objectMapper.createObjectNode();
		ArrayNode itemsArrayNode = objectMapper.createArrayNode();
		for (ExtensionElement extensionElement : extensionElements) {
			ObjectNode itemNode = objectMapper.createObjectNode();
			itemNode.put("variable", extensionElement.getElementText());
			itemsArrayNode.add(itemNode);
		}

		objectsNode.set("items", itemsArrayNode);
		propertiesNode.set(propertyName, objectsNode);
	}

	/**
	 * At most one list produces output, because the JSON carries a single filter list plus an
	 * indexingfiltertype of "allowed" or "blocked". For example, only allowed elements give
	 * indexingfiltertype "allowed"; both lists present, or neither, writes nothing.
	 */
	public static void convertIndexingFilterItemsToJson(Map<String, List<ExtensionElement>> extensionElementsMap, ObjectNode propertiesNode) {
		List<ExtensionElement> include = extensionElementsMap.get("allowed-indexing-variable");
		List<ExtensionElement> exclude = extensionElementsMap.get("blocked-indexing-variable");

		// If both are present or none are present, don't output anything.
		if ((CollectionUtils.isEmpty(include) && CollectionUtils.isEmpty(exclude)) || (CollectionUtils.isNotEmpty(include) && CollectionUtils.isNotEmpty(exclude))) {
			return;
		}

		// just one should exist, build the array of items and include as the property:
		if (CollectionUtils.isNotEmpty(include)) {
			convertIndexingFilterItemsToJson(include, propertiesNode, "allowed");
		} else if (CollectionUtils.isNotEmpty(exclude)) {
			convertIndexingFilterItemsToJson(exclude, propertiesNode, "blocked");
		}
	}

	/**
	 * Writes the list under indexingfilters.items as {filter: text} objects and records the filter
	 * type next to it. Elements with empty text are dropped, so the array can be shorter than the
	 * input list.
	 */
	protected static void convertIndexingFilterItemsToJson(List<ExtensionElement> extensionElements, ObjectNode propertiesNode, String filterType) {
		ObjectNode processIndexingFilterNode = propertiesNode.putObject("indexingfilters");
		ArrayNode itemsNode = processIndexingFilterNode.putArray("items");
		propertiesNode.put("indexingfiltertype", filterType);

		for (ExtensionElement extensionElement : extensionElements) {
			if (StringUtils.isNotEmpty(extensionElement.getElementText())) {
				itemsNode.addObject().put("filter", extensionElement.getElementText());
			}
		}
	}

	/**
	 * Execution listeners are read for every element, but task listeners only for a UserTask. The
	 * boolean passed to parseListeners marks the task-listener call.
	 */
	public static void convertJsonToListeners(JsonNode objectNode, BaseElement element) {
		JsonNode executionListenersNode = CommonJsonUtil.getProperty("executionlistener", objectNode);
		if (executionListenersNode != null) {
			executionListenersNode = CommonJsonUtil.validateIfNodeIsTextual(executionListenersNode);
			JsonNode listenersNode = executionListenersNode.get("items");
			parseListeners(listenersNode, element, false);
		}

		if (element instanceof UserTask) {
			JsonNode taskListenersNode = CommonJsonUtil.getProperty("tasklistener", objectNode);
			if (taskListenersNode != null) {
				taskListenersNode = CommonJsonUtil.validateIfNodeIsTextual(taskListenersNode);
				JsonNode listenersNode = taskListenersNode.get("items");
				parseListeners(listenersNode, element, true);
			}
		}
	}

	/**
	 * Adds the messages under messagedefinitions to the model; an absent property changes nothing.
	 */
	public static void convertJsonToMessages(JsonNode objectNode, BpmnModel element) {
		JsonNode messagesNode = CommonJsonUtil.getProperty("messagedefinitions", objectNode);
		if (messagesNode != null) {
			messagesNode = CommonJsonUtil.validateIfNodeIsTextual(messagesNode);
			parseMessages(messagesNode, element);
		}
	}

	/**
	 * Listeners without a non-empty event are skipped. The implementation is chosen in the order
	 * class, expression, delegateexpression; if none is set, the listener is still added without
	 * an implementation.
	 */
	protected static void parseListeners(JsonNode listenersNode, BaseElement element, boolean isTaskListener) {
		if (listenersNode == null) {
			return;
		}

		listenersNode = CommonJsonUtil.validateIfNodeIsTextual(listenersNode);
		for (JsonNode listenerNode : listenersNode) {
			listenerNode = CommonJsonUtil.validateIfNodeIsTextual(listenerNode);

			JsonNode eventNode = listenerNode.get("event");
			if (eventNode == null || eventNode.isNull() || StringUtils.isEmpty(eventNode.asText())) {
				continue;
			}

			FlowableListener listener = new FlowableListener();
			listener.setEvent(eventNode.asText());
			if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("class", listenerNode))) {
				listener.setImplementationType("class");
				listener.setImplementation(CommonJsonUtil.getValueAsString("class", listenerNode));

			} else if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("expression", listenerNode))) {
				listener.setImplementationType("expression");
				listener.setImplementation(CommonJsonUtil.getValueAsString("expression", listenerNode));

			} else if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("delegateexpression", listenerNode))) {
				listener.setImplementationType("delegateExpression");
				listener.setImplementation(CommonJsonUtil.getValueAsString("delegateexpression", listenerNode));
			}

			// fields may be an object wrapping an items array or a bare array. Any other shape
			// leaves the listener without field extensions, and fields without a non-empty name
			// are skipped.
			JsonNode fieldsNode = listenerNode.get("fields");
			if (fieldsNode != null) {
				JsonNode items = null;
				if (fieldsNode.has("items")) {
					items = fieldsNode.get("items");
				} else if (fieldsNode instanceof ArrayNode) {
					items = fieldsNode;
				}

				if (items != null) {
					for (JsonNode fieldNode : items) {
						JsonNode nameNode = fieldNode.get("name");
						if (nameNode == null || nameNode.isNull() || StringUtils.isEmpty(nameNode.asText())) {
							continue;
						}

						FieldExtension fieldExtension = new FieldExtension();
						fieldExtension.setFieldName(nameNode.asText());

						// The value comes from stringvalue, then from string, and only when both
						// are empty from expression. So a parsed field never holds both a string
						// value and an expression.
						fieldExtension.setStringValue(CommonJsonUtil.getValueAsString("stringvalue", fieldNode));
						if (StringUtils.isEmpty(fieldExtension.getStringValue())) {
							fieldExtension.setStringValue(CommonJsonUtil.getValueAsString("string", fieldNode));
						}
						if (StringUtils.isEmpty(fieldExtension.getStringValue())) {
							fieldExtension.setExpression(CommonJsonUtil.getValueAsString("expression", fieldNode));
						}
						listener.getFieldExtensions().add(fieldExtension);
					}
				}
			}

			// UserTask must be tested before the general FlowElement branch. A UserTask is also a
			// FlowElement and would otherwise always land in the execution list. An element that
			// matches none of the branches drops the parsed listener.
			if (element instanceof org.flowable.bpmn.model.Process) {
				((org.flowable.bpmn.model.Process) element).getExecutionListeners().add(listener);

			} else if (element instanceof SequenceFlow) {
				((SequenceFlow) element).getExecutionListeners().add(listener);

			} else if (element instanceof UserTask) {
				// isTaskListener matters only in this branch; for every other element type the
				// listener becomes an execution listener.
				if (isTaskListener) {
					((UserTask) element).getTaskListeners().add(listener);

				} else {
					((UserTask) element).getExecutionListeners().add(listener);
				}

			} else if (element instanceof FlowElement) {
				((FlowElement) element).getExecutionListeners().add(listener);

			}
		}
	}

	/**
	 * A message without an id is built but not added to the model. Name and itemRef are copied
	 * only when non-empty, so an item with just an id becomes a message without a name.
	 */
	protected static void parseMessages(JsonNode messagesNode, BpmnModel element) {
		if (messagesNode == null || !messagesNode.has("items")) {
			return;
		}

		JsonNode msgNodes = messagesNode.get("items");
		for (JsonNode messageNode : msgNodes) {
			Message message = new Message();
			String messageId = CommonJsonUtil.getValueAsString("id", messageNode);
			if (StringUtils.isNotEmpty(messageId)) {
				message.setId(messageId);
			}

			String messageName = CommonJsonUtil.getValueAsString("name", messageNode);
			if (StringUtils.isNotEmpty(messageName)) {
				message.setName(messageName);
			}

			String messageItemRef = CommonJsonUtil.getValueAsString("message_item_ref", messageNode);
			if (StringUtils.isNotEmpty(messageItemRef)) {
				message.setItemRef(messageItemRef);
			}

			if (StringUtils.isNotEmpty(messageId)) {
				element.addMessage(message);
			}
		}
	}

	/**
	 * Each item needs an event and an implementation, otherwise it is skipped. With rethrowevent
	 * true, rethrowtype (matched ignoring case) selects throwErrorEvent, throwMessageEvent,
	 * throwSignalEvent or throwGlobalSignalEvent, and rethrowname becomes the implementation.
	 * Otherwise class wins over delegateexpression, and entitytype is copied only on that path.
	 */
	public static void parseEventListeners(JsonNode listenersNode, org.flowable.bpmn.model.Process process) {
		if (listenersNode == null) {
			return;
		}

		listenersNode = CommonJsonUtil.validateIfNodeIsTextual(listenersNode);
		for (JsonNode listenerNode : listenersNode) {
			EventListener listener = new EventListener();
			StringBuilder eventsBuilder = new StringBuilder();

			JsonNode eventValueNode = listenerNode.get("event");
			if (eventValueNode != null && !eventValueNode.isNull() && StringUtils.isNotEmpty(eventValueNode.asText())) {
				if (eventsBuilder.length() > 0) {
					eventsBuilder.append(",");
				}
				eventsBuilder.append(eventValueNode.asText());
			}

			if (eventsBuilder.length() == 0) {
				continue;
			}
			listener.setEvents(eventsBuilder.toString());

			JsonNode rethrowEventNode = listenerNode.get("rethrowevent");
			if (rethrowEventNode != null && rethrowEventNode.asBoolean()) {

				JsonNode rethrowTypeNode = listenerNode.get("rethrowtype");
				if (rethrowTypeNode != null) {

					if ("error".equalsIgnoreCase(rethrowTypeNode.asText())) {
						String errorCode = CommonJsonUtil.getValueAsString("rethrowname", listenerNode);
						if (StringUtils.isNotEmpty(errorCode)) {
							listener.setImplementationType("throwErrorEvent");
							listener.setImplementation(errorCode);
						}

					} else if ("message".equalsIgnoreCase(rethrowTypeNode.asText())) {
						String messageName = CommonJsonUtil.getValueAsString("rethrowname", listenerNode);
						if (StringUtils.isNotEmpty(messageName)) {
							listener.setImplementationType("throwMessageEvent");
							listener.setImplementation(messageName);
						}

					} else if ("signal".equalsIgnoreCase(rethrowTypeNode.asText())) {
						String signalName = CommonJsonUtil.getValueAsString("rethrowname", listenerNode);
						if (StringUtils.isNotEmpty(signalName)) {
							listener.setImplementationType("throwSignalEvent");
							listener.setImplementation(signalName);
						}

					} else if ("globalSignal".equalsIgnoreCase(rethrowTypeNode.asText())) {
						String signalName = CommonJsonUtil.getValueAsString("rethrowname", listenerNode);
						if (StringUtils.isNotEmpty(signalName)) {
							listener.setImplementationType("throwGlobalSignalEvent");
							listener.setImplementation(signalName);
						}
					}
				}

				// A rethrow item with an unrecognised type, no rethrowtype or an empty rethrowname
				// has no implementation and is dropped here.
				if (StringUtils.isEmpty(listener.getImplementation())) {
					continue;
				}

			} else {

				if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("class", listenerNode))) {
					listener.setImplementationType("class");
					listener.setImplementation(CommonJsonUtil.getValueAsString("class", listenerNode));

				} else if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("delegateexpression", listenerNode))) {
					listener.setImplementationType("delegateExpression");
					listener.setImplementation(CommonJsonUtil.getValueAsString("delegateexpression", listenerNode));
				}

				if (StringUtils.isNotEmpty(CommonJsonUtil.getValueAsString("entitytype", listenerNode))) {
					listener.setEntityType(CommonJsonUtil.getValueAsString("entitytype", listenerNode));
				}

				if (StringUtils.isEmpty(listener.getImplementation())) {
					continue;
				}
			}

			process.getEventListeners().add(listener);
		}
	}

	/**
	 * Translates the json representation of the data properties into valued data objects
	 */
	public static List<ValuedDataObject> convertJsonToDataProperties(JsonNode objectNode, BaseElement element) {
		List<ValuedDataObject> dataObjects = new ArrayList<>();
		if (objectNode != null) {

			// Try to read the node's String value into a Json ObjectNode
			if (objectNode.isValueNode() && StringUtils.isNotEmpty(objectNode.asText())) {
				try {
					objectNode = objectMapper.readTree(objectNode.asText());

				} catch (Exception e) {
					LOGGER.info("Data properties node cannot be read", e);
				}
			}

			// Each item needs a non-empty dataproperty_id. The type string picks the data object
			// class, and an unrecognised type is logged and the item skipped.
			JsonNode itemsArrayNode = objectNode.get("items");
			if (itemsArrayNode != null) {
				for (JsonNode dataNode : itemsArrayNode) {
					JsonNode dataIdNode = dataNode.get("dataproperty_id");
					if (dataIdNode != null && StringUtils.isNotEmpty(dataIdNode.asText())) {

						Object o = null;
						ItemDefinition itemSubjectRef = new ItemDefinition();
						String dataType = dataNode.get("dataproperty_type").asText();

						if (dataType.equals("string")) {
							o = new StringDataObject();
						} else if (dataType.equals("int")) {
							o = new IntegerDataObject();
						} else if (dataType.equals("long")) {
							o = new LongDataObject();
						} else if (dataType.equals("double")) {
							o = new DoubleDataObject();
						} else if (dataType.equals("boolean")) {
							o = new BooleanDataObject();
						} else if (dataType.equals("date")) {
							o = new DateDataObject();
						} else {
							LOGGER.warn("Error converting {}", dataIdNode.asText());
						}

						if (null != o) {
							((ValuedDataObject) o).setId(dataIdNode.asText());
							((ValuedDataObject) o).setName(dataNode.get("dataproperty_name").asText());
							// The type is kept as an xsd-prefixed structure ref, so "int" becomes
							// "xsd:int"; convertDataPropertiesToJson strips the prefix again.
							itemSubjectRef.setStructureRef("xsd:" + dataType);
							((ValuedDataObject) o).setItemSubjectRef(itemSubjectRef);

							JsonNode valueNode = dataNode.get("dataproperty_value");
							if (valueNode != null) {
								// Date objects get a parsed value: blank text leaves the value
								// unset, and unparseable text is logged while the object is still
								// added. All other types receive the raw text through setValue.
								String dateValue = valueNode.asText();
								if (o instanceof DateDataObject) {
									try {
										if (!StringUtils.isEmpty(dateValue.trim())) {
											((ValuedDataObject) o).setValue(dateTimeFormatter.parseDateTime(dateValue).toDate());
										}
									} catch (Exception e) {
										LOGGER.warn("Error converting {}", ((ValuedDataObject) o).getName(), e);
									}

								} else {
									((ValuedDataObject) o).setValue(dateValue);
								}
							}

							dataObjects.add((ValuedDataObject) o);
						}
					}
				}
			}
		}
		return dataObjects;
	}

	/**
	 * Each item with a variable that passes CommonJsonUtil.isNotEmpty becomes a flowable
	 * allowed-history-variable extension element on the element. A missing property or an empty
	 * items array adds nothing.
	 */
	public static void convertJsonToAllowedHistoricVariables(String propertyName, JsonNode objectNode, BaseElement element) {
		JsonNode historicVariablesNode = CommonJsonUtil.getProperty(propertyName, objectNode);
		if (historicVariablesNode != null) {
			historicVariablesNode = CommonJsonUtil.validateIfNodeIsTextual(historicVariablesNode);
			JsonNode itemsArray = historicVariablesNode.get("items");

			if (itemsArray != null && itemsArray.size() > 0) {
				for (JsonNode itemNode : itemsArray) {
					JsonNode variabletemNode = itemNode.get("variable");
					if (CommonJsonUtil.isNotEmpty(variabletemNode)) {
						element.addExtensionElement(BpmnJsonConverterUtil.createFlowableExtensionElement("allowed-history-variable", variabletemNode.asText()));
					}
				}
			}
		}

	}

	/**
	 * The filter type decides the extension element name. Any other value, including a missing
	 * type, means nothing is added even when indexingfilters has items. path() yields a missing
	 * node when items is absent, and it iterates as empty; empty filter values are skipped inside
	 * addFlowableExtensionElement.
	 */
	public static void convertJsonToIndexingFilterItems(JsonNode modelNode, org.flowable.bpmn.model.Process process) {
		String indexFilterType = CommonJsonUtil.getPropertyValueAsString("indexingfiltertype", modelNode);

		String xmlElementName;
		if ("allowed".equals(indexFilterType)) {
			xmlElementName = "allowed-indexing-variable";

		} else if ("blocked".equals(indexFilterType)) {
			xmlElementName = "blocked-indexing-variable";

		} else {
			return;
		}

		JsonNode propertyNode = CommonJsonUtil.getProperty("indexingfilters", modelNode);
		if (propertyNode != null) {
			JsonNode items = propertyNode.path("items");

			for (JsonNode item : items) {
				String variableFilterValue = CommonJsonUtil.getValueAsString("filter", item);

				addFlowableExtensionElement(process, xmlElementName, variableFilterValue);
			}
		}

	}

	/**
	 * Translates the data objects into their json representation.
	 */
	public static void convertDataPropertiesToJson(List<ValuedDataObject> dataObjects, ObjectNode propertiesNode) {
		ObjectNode dataPropertiesNode = objectMapper.createObjectNode();
		ArrayNode itemsNode = objectMapper.createArrayNode();

		for (ValuedDataObject dObj : dataObjects) {
			ObjectNode propertyItemNode = objectMapper.createObjectNode();
			propertyItemNode.put("dataproperty_id", dObj.getId());
			propertyItemNode.put("dataproperty_name", dObj.getName());

			String itemSubjectRefQName = dObj.getItemSubjectRef().getStructureRef();
			// The structure ref up to and including the first colon is dropped to get the type, so
			// "xsd:date" gives "date". A ref without a colon is used whole, because indexOf
			// returns -1 and the substring starts at 0.
			String dataType = itemSubjectRefQName.substring(itemSubjectRefQName.indexOf(':') + 1);
			propertyItemNode.put("dataproperty_type", dataType);

			Object dObjValue = dObj.getValue();
			String value = new String();

			// A null value is written as an empty string, not JSON null. Dates are formatted
			// through Joda in the JVM's default zone, without zone or milliseconds; anything else
			// uses toString.
			if (null == dObjValue) {
				propertyItemNode.put("dataproperty_value", "");
			} else {
				if ("date".equals(dataType)) {
					value = new DateTime(dObjValue).toString("yyyy-MM-dd'T'HH:mm:ss");
				} else {
					value = new String(dObjValue.toString());
				}
				propertyItemNode.put("dataproperty_value", value);
			}
			itemsNode.add(propertyItemNode);
		}

		dataPropertiesNode.set("items", itemsNode);
		propertiesNode.set("dataproperties", dataPropertiesNode);
	}

	/**
	 * Creates a new Design extension element with the argument's name and value
	 */
	public static ExtensionElement createDesignExtensionElement(String name, String value) {
		// The design namespace marks editor values. In its closing loop, addRemainingAttributes
		// copies leftover extension elements into JSON only when they carry this namespace.
		return createExtensionElement(name, value, "http://flowable.org/design", "design");
	}

	/**
	 * Creates a new Flowable extension element with the argument's name and no value
	 */
	public static ExtensionElement createFlowableExtensionElement(String name) {
		// Leaves the element text null.
		return createExtensionElement(name, null, "http://flowable.org/bpmn", "flowable");
	}

	/**
	 * Creates a new Flowable extension element with the argument's name and value
	 */
	public static ExtensionElement createFlowableExtensionElement(String name, String value) {
		return createExtensionElement(name, value, "http://flowable.org/bpmn", "flowable");
	}

	/**
	 * Creates a new extension element with the argument's name, value and namespace.
	 */
	public static ExtensionElement createExtensionElement(String name, String value, String namespace, String namespacePrefix) {
		// No attributes or children are set here; callers add them afterwards, as
		// addTranslationProperty does with key and locale.
		ExtensionElement extensionElement = new ExtensionElement();
		extensionElement.setNamespace(namespace);
		extensionElement.setNamespacePrefix(namespacePrefix);
		extensionElement.setName(name);
		extensionElement.setElementText(value);
		return extensionElement;
	}

	/**
	 * Creates a new Design extension attribute with the argument's name and value
	 */
	public static ExtensionAttribute createDesignExtensionAttribute(String name, String value) {
		return createExtensionAttribute(name, value, "http://flowable.org/design", "design");
	}

	/**
	 * Creates a new extension attribute with the argument's name and value
	 */
	public static ExtensionAttribute createExtensionAttribute(String name, String value) {
		// Null namespace and prefix give an unqualified attribute, the form translationsByKey and
		// addTranslationExtensionElement look up with a null namespace.
		return createExtensionAttribute(name, value, null, null);
	}

	/**
	 * Creates a new extension attribute by the argument's name and value
	 */
	public static ExtensionAttribute createExtensionAttribute(String name, String value, String namespace, String namespacePrefix) {
		ExtensionAttribute extensionAttribute = new ExtensionAttribute(name);
		extensionAttribute.setNamespace(namespace);
		extensionAttribute.setNamespacePrefix(namespacePrefix);
		extensionAttribute.setValue(value);
		return extensionAttribute;
	}

	/**
	 * Returns the current id for a legacy stencil id, or the given id unchanged when the table has
	 * no entry for it.
	 */
	public static String convertOldStencilIdToNew(String stencilId) {
		return OLD_STENCIL_ID_TO_NEW_STENCIL_ID.getOrDefault(stencilId, stencilId);
	}

	/**
	 * Returns the first extension whose name equals fieldName, or null when none matches or the
	 * list is empty.
	 */
	public static FieldExtension getMatchingFieldExtension(List<FieldExtension> fieldExtensionList, String fieldName) {
		for (FieldExtension fieldExtension : fieldExtensionList) {
			if (fieldExtension.getFieldName().equals(fieldName)) {
				return fieldExtension;
			}
		}

		return null;
	}

	/**
	 * Fills propertiesNode from the element's extension elements and field extensions, in this
	 * order: translations of multi-language stencil properties, each exported stencil property not
	 * already in the JSON, leftover design-namespace extension elements, leftover translations,
	 * and finally the stencil id and super id. With no extension elements at all only the last
	 * step runs, so field extensions are not read then.
	 */
	public static void addRemainingAttributes(ObjectNode propertiesNode, BaseElement baseElement, String stencilId, JsonConversionContext context) {
		Stencil stencil = BpmnConverterUtil.determineStencil(stencilId, baseElement, context);

		Map<String, List<ExtensionElement>> elementExtensionElements = baseElement.getExtensionElements();
		if (elementExtensionElements.isEmpty()) {
			addDefaultPaletteStencilDetails(propertiesNode, baseElement, stencil, stencilId);
			return;
		}

		Map<String, Property> stencilProperties = CommonJsonUtil.getStencilProperties(stencil, context);
		Map<String, List<ExtensionElement>> translationsByKey = translationsByKey(elementExtensionElements.get("translation"));
		Map<String, List<ExtensionElement>> definitionTranslationsByKey = translationsByKey(elementExtensionElements.get("definitionTranslation"));
		// Holds keys of extension elements already consumed by a stencil property; the closing
		// loop skips them. Both translation keys start in the set, so translations are never
		// copied as plain attributes.
		Set<String> handledExtensionElementKeys = new HashSet<>();
		handledExtensionElementKeys.add("translation");
		handledExtensionElementKeys.add("definitionTranslation");

		for (Property property : stencilProperties.values()) {
			// JSON property names are the lower-cased stencil property ids, while XML names keep
			// their case.
			String attributeId = property.getId().toLowerCase();

			// translations
			if (Boolean.TRUE.equals(property.getMultiLanguage())) {
				String translationKey = getMultiLanguageTranslationKey(property);
				List<ExtensionElement> translationExtensionElements;
				if (Boolean.TRUE.equals(property.getDefinitionTranslation())) {
					// Matching translations are removed from the grouped maps. The later loops
					// then add only translations whose key belongs to no multi-language property.
					translationExtensionElements = definitionTranslationsByKey.remove(translationKey);
				} else {
					translationExtensionElements = translationsByKey.remove(translationKey);
				}
				if (translationExtensionElements != null) {
					for (ExtensionElement translationExtensionElement : translationExtensionElements) {
						addTranslationExtensionElement(propertiesNode, translationExtensionElement, attributeId);
					}
				}
			}

			// attributes exported to XML
			if (Boolean.FALSE.equals(property.getExportToXml())) {
				continue;
			}

			// skip attributes already present in the JSON
			JsonNode attributeNode = propertiesNode.path(attributeId);
			// A value already in the JSON, other than JSON null, wins over both extension elements
			// and field extensions.
			if (!attributeNode.isMissingNode() && !attributeNode.isNull()) {
				continue;
			}

			String elementName = getXmlName(property);
			List<ExtensionElement> extensionElements = elementExtensionElements.get(elementName);

			// The lookup tries the XML name as given, then lower-cased, so "myAttr" and then
			// "myattr".
			if (extensionElements == null || extensionElements.isEmpty()) {
				// fallback to the lower case element name
				extensionElements = elementExtensionElements.get(elementName.toLowerCase());
			}

			if (extensionElements != null && !extensionElements.isEmpty()) {
				handledExtensionElementKeys.add(elementName);
				ExtensionElement firstExtensionElement = extensionElements.get(0);

				boolean runtimeValueUsed = false;
				if (Boolean.TRUE.equals(property.getRuntime())) {
					String runtimeValueString = firstExtensionElement.getElementText();
					// For runtime properties, text containing ${ or #{ is stored raw before any
					// type conversion. An expression therefore never reaches the boolean or number
					// parsing below.
					if (runtimeValueString != null && (runtimeValueString.contains("${") || runtimeValueString.contains("#{"))) {
						propertiesNode.put(attributeId, runtimeValueString);
						runtimeValueUsed = true;
					}
				}

				if (!runtimeValueUsed) {
					// Every matching extension element, not only the first, becomes one item.
					// totalCount records the number of items written.
					if (ITEMS_PROPERTY_TYPES.contains(property.getType()) &&
							property.getComplexItems() != null) {
						ObjectNode complexPropertyNode = propertiesNode.putObject(attributeId);
						ArrayNode itemsNode = complexPropertyNode.putArray("items");

						List<Property> complexItems = property.getComplexItems();
						for (ExtensionElement extensionElement : extensionElements) {
							ObjectNode itemNode = itemsNode.addObject();
							for (Property complexItem : complexItems) {
								populateItemFromPropertyAndExtensionElement(complexItem, extensionElement, itemNode);
							}
						}
						complexPropertyNode.put("totalCount", itemsNode.size());
					} else if (TYPE_PROPERTY_TREEVIEW.equals(property.getType())) {
						// A tree view value is treated as a key and resolved through
						// CommonJsonUtil.addModelInformationToJson; empty text writes nothing.
						String key = firstExtensionElement.getElementText();
						if (StringUtils.isNotEmpty(key)) {
							CommonJsonUtil.addModelInformationToJson(property, key, propertiesNode, attributeId, context);
						}
					} else if (TYPE_PROPERTY_BOOLEAN.equals(property.getType())) {
						String booleanText = firstExtensionElement.getElementText();
						if (StringUtils.isNotEmpty(booleanText)) {
							// For a runtime Boolean, text other than true or false (in any case)
							// is kept as text under both the id and id-run, so "yes" is stored
							// twice. Non-runtime text goes through Boolean.parseBoolean, so
							// anything but "true" in some case reads as false.
							if (property.getRuntime() != null && property.getRuntime()) {
								if (!"true".equalsIgnoreCase(booleanText) && !"false".equalsIgnoreCase(booleanText)) {
									propertiesNode.put(attributeId, booleanText);
									propertiesNode.put(attributeId + "-run", booleanText);
								} else {
									boolean booleanValue = Boolean.parseBoolean(booleanText);
									propertiesNode.put(attributeId, booleanValue);
								}
							} else {
								boolean booleanValue = Boolean.parseBoolean(booleanText);
								propertiesNode.put(attributeId, booleanValue);
							}
						}

					} else if (TYPE_PROPERTY_INTEGER.equals(property.getType())) {
						String intText = firstExtensionElement.getElementText();
						if (StringUtils.isNotEmpty(intText)) {
							// Runtime text that NumberUtils does not accept as a number is kept as
							// text under the id and id-run. Otherwise, and always for non-runtime
							// properties, the text is parsed as a double. Non-numeric non-runtime
							// text throws NumberFormatException out of this method.
							if (property.getRuntime() != null && property.getRuntime()) {
								if (!NumberUtils.isCreatable(intText)) {
									propertiesNode.put(attributeId, intText);
									propertiesNode.put(attributeId + "-run", intText);
								} else {
									double intValue = Double.parseDouble(intText);
									propertiesNode.put(attributeId, intValue);
								}
							} else {
								double intValue = Double.parseDouble(intText);
								propertiesNode.put(attributeId, intValue);
							}
						}
					} else if (TYPE_PROPERTY_FLOAT.equals(property.getType())) {
						String floatText = firstExtensionElement.getElementText();
						if (StringUtils.isNotEmpty(floatText)) {
							// Handled like Integer: "2.5" becomes 2.5, and non-numeric runtime
							// text is kept as text under the id and id-run.
							if (property.getRuntime() != null && property.getRuntime()) {
								if (!NumberUtils.isCreatable(floatText)) {
									propertiesNode.put(attributeId, floatText);
									propertiesNode.put(attributeId + "-run", floatText);
								} else {
									double floatValue = Double.parseDouble(floatText);
									propertiesNode.put(attributeId, floatValue);
								}
							} else {
								double floatValue = Double.parseDouble(floatText);
								propertiesNode.put(attributeId, floatValue);
							}
						}
					} else {
						// Any other type stores the first element's text, falling back to the
						// stencil property's default value when the text is empty.
						String text = firstExtensionElement.getElementText();
						if (StringUtils.isEmpty(text)) {
							text = property.getValue();
						}

						CommonJsonUtil.setPropertyValue(attributeId, text, propertiesNode);
					}
				}
			}

			// For tasks with field extensions, the first field whose name equals the property's
			// XML name supplies a value after the extension element step. A string value is stored
			// as is, while an expression is stored under both the id and id-run.
			if (Boolean.TRUE.equals(property.getExportAsFieldExtension()) && baseElement instanceof TaskWithFieldExtensions) {
				List<FieldExtension> fieldExtensions = ((TaskWithFieldExtensions) baseElement).getFieldExtensions();
				if (fieldExtensions != null && !fieldExtensions.isEmpty()) {
					FieldExtension matchingFieldExtension = null;
					for (FieldExtension fieldExtension : fieldExtensions) {
						if (elementName.equals(fieldExtension.getFieldName())) {
							matchingFieldExtension = fieldExtension;
							break;
						}
					}
					if (matchingFieldExtension != null) {
						handledExtensionElementKeys.add(elementName);

						String stringValue = matchingFieldExtension.getStringValue();
						if (StringUtils.isNotEmpty(stringValue)) {
							CommonJsonUtil.setPropertyValue(attributeId, stringValue, propertiesNode);
						} else if (StringUtils.isNotEmpty(matchingFieldExtension.getExpression())) {
							String expressionValue = matchingFieldExtension.getExpression();
							CommonJsonUtil.setPropertyValue(attributeId, expressionValue, propertiesNode);
							CommonJsonUtil.setPropertyValue(attributeId + "-run", expressionValue, propertiesNode);
						}
					}
				}
			}
		}

		// Extension elements not consumed above are copied only from the design namespace, and
		// only the first element's non-empty text is used. The key must be a stencil attribute or
		// have no entry at all in the JSON; unlike the property loop, an existing JSON null counts
		// as an entry here. stencilsuperids text is converted into an array.
		for (String attributeId : elementExtensionElements.keySet()) {
			if (handledExtensionElementKeys.contains(attributeId)) {
				continue;
			}

			// only stencil attributes or attributes not yet present in the JSON are taken from design extension elements
			JsonNode attributeNode = propertiesNode.path(attributeId);
			if (STENCIL_ATTRIBUTES.contains(attributeId) || attributeNode.isMissingNode()) {
				List<ExtensionElement> extensionElements = elementExtensionElements.get(attributeId);
				if (extensionElements != null && extensionElements.size() > 0) {
					ExtensionElement extensionElement = extensionElements.get(0);
					if ("http://flowable.org/design".equals(extensionElement.getNamespace())) {
						String text = extensionElement.getElementText();
						if (!StringUtils.isEmpty(text)) {
							if (attributeId.equalsIgnoreCase("stencilsuperids")) {
								CommonJsonUtil.setPropertyValue(attributeId, CommonJsonUtil.extractArrayFromText(text), propertiesNode);
							} else {
								CommonJsonUtil.setPropertyValue(attributeId, text, propertiesNode);
							}
						}
					}
				}
			}
		}

		// Translations left in the maps belong to no stencil property and are written under their
		// own key, so key "label" with locale "fr" becomes label_fr.
		for (Map.Entry<String, List<ExtensionElement>> translationEntry : translationsByKey.entrySet()) {
			addTranslationExtensionElements(propertiesNode, translationEntry.getValue(), translationEntry.getKey());
		}

		for (Map.Entry<String, List<ExtensionElement>> translationEntry : definitionTranslationsByKey.entrySet()) {
			addTranslationExtensionElements(propertiesNode, translationEntry.getValue(), translationEntry.getKey());
		}

		// Runs last, so stencilid and stencilsuperid replace any values the earlier steps wrote.
		addDefaultPaletteStencilDetails(propertiesNode, baseElement, stencil, stencilId);
	}

	/**
	 * Recursively fills one item from an extension element. A nested list property looks for child
	 * elements under its XML name, then lower-cased, and becomes an array named by the property
	 * id, with one object per child. A scalar property reads the unqualified attribute named by
	 * its XML name, falling back to the property's default value.
	 */
	protected static void populateItemFromPropertyAndExtensionElement(Property property, ExtensionElement extensionElement, ObjectNode itemNode) {
		String complexItemName = getXmlName(property);

		if (ITEMS_PROPERTY_TYPES.contains(property.getType()) &&
				property.getComplexItems() != null) {

			List<ExtensionElement> childElements = extensionElement.getChildElements().get(complexItemName);
			if (childElements == null || childElements.isEmpty()) {
				childElements = extensionElement.getChildElements().get(complexItemName.toLowerCase());
			}

			if (childElements != null && !childElements.isEmpty()) {
				List<Property> complexItems = property.getComplexItems();
				ArrayNode childItemsNode = itemNode.putArray(property.getId());
				for (ExtensionElement childElement : childElements) {
					ObjectNode childItemNode = childItemsNode.addObject();
					for (Property complexItem : complexItems) {
						populateItemFromPropertyAndExtensionElement(complexItem, childElement, childItemNode);
					}
				}
			}

		} else {
			// string value
			String attributeValue = extensionElement.getAttributeValue(null, complexItemName);
			if (StringUtils.isEmpty(attributeValue)) {
				attributeValue = property.getValue();
			}
			CommonJsonUtil.setPropertyValue(property.getId(), attributeValue, itemNode);
		}
	}

	/**
	 * Groups translation elements by their key attribute, keeping their order within each key; a
	 * null list gives an empty map.
	 */
	protected static Map<String, List<ExtensionElement>> translationsByKey(List<ExtensionElement> extensionElements) {
		if (extensionElements == null) {
			return Collections.emptyMap();
		}
		Map<String, List<ExtensionElement>> extensionsByKey = new HashMap<>();
		for (ExtensionElement extensionElement : extensionElements) {
			String key = extensionElement.getAttributeValue(null, "key");
			extensionsByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(extensionElement);
		}
		return extensionsByKey;
	}

	protected static void addTranslationExtensionElements(ObjectNode propertiesNode, Collection<ExtensionElement> extensionElements, String propertyKey) {
		for (ExtensionElement extensionElement : extensionElements) {
			addTranslationExtensionElement(propertiesNode, extensionElement, propertyKey);
		}
	}

	protected static void addTranslationExtensionElement(ObjectNode propertiesNode, ExtensionElement extensionElement, String propertyKey) {
		String locale = extensionElement.getAttributeValue(null, "locale");
		String value = extensionElement.getElementText();

		// The property name is key_locale, or key_locale-run when the value contains ${, so key
		// "name" with locale "de" gives name_de. Only ${ marks a runtime translation here, not #{.
		// A name that already has a non-null value is left alone, so the first translation for it
		// wins.
		String propertyName;
		if (StringUtils.contains(value, "${")) {
			// this value needs to be parsed, add it as translation runtime value
			propertyName = propertyKey + "_" + locale + "-run";
		} else {
			// this value will be used as is, add it as a translation regular value
			propertyName = propertyKey + "_" + locale;
		}

		// only set the translation if it was not already set
		if (!propertiesNode.hasNonNull(propertyName)) {
			CommonJsonUtil.setPropertyValue(propertyName, value, propertiesNode);
		}
	}

	/**
	 * With a stencil, its own id is used. The super id also comes from the stencil, unless it is
	 * empty or equal to the id; then the element's super stencil id is used. Without a stencil
	 * both come from the element, and the id falls back to fallbackStencilId when blank; ids taken
	 * from the element pass through the legacy table.
	 */
	protected static void addDefaultPaletteStencilDetails(ObjectNode propertiesNode, BaseElement baseElement, Stencil stencil, String fallbackStencilId) {
		String stencilId;
		String superStencilId;
		if (stencil != null) {
			stencilId = stencil.getId();
			superStencilId = stencil.getSuperId();

			if (StringUtils.isEmpty(superStencilId) || superStencilId.equals(stencilId)) {
				// no distinct super stencil id on the stencil, take it from the element
				superStencilId = convertOldStencilIdToNew(BpmnConverterUtil.getSuperStencilId(baseElement));
			}
		} else {
			stencilId = StringUtils.defaultIfBlank(convertOldStencilIdToNew(BpmnConverterUtil.getStencilId(baseElement)), fallbackStencilId);
			superStencilId = convertOldStencilIdToNew(BpmnConverterUtil.getSuperStencilId(baseElement));
		}

		// Afterwards every field named in OLD_STENCIL_ATTRIBUTES is removed, so those names never
		// appear in the output even when earlier steps wrote them.
		propertiesNode.put("stencilid", stencilId);
		propertiesNode.put("stencilsuperid", superStencilId);

		// remove old stencil attributes from the json output
		propertiesNode.remove(OLD_STENCIL_ATTRIBUTES);
	}

	/**
	 * Returns the XML name when it is non-null, even if empty, and otherwise the property id.
	 */
	public static String getXmlName(Property property) {
		if (property.getXmlName() != null) {
			return property.getXmlName();
		}

		return property.getId();
	}

	/**
	 * Returns the explicit translation key when it is non-null, otherwise the property id.
	 * addRemainingAttributes uses this key to match grouped translations, and
	 * addTranslationProperty writes it.
	 */
	public static String getMultiLanguageTranslationKey(Property property) {
		if (property.getMultiLanguageTranslationKey() != null) {
			return property.getMultiLanguageTranslationKey();
		}

		return property.getId();
	}

	/**
	 * Null or empty values add nothing, and the attribute is created without a namespace.
	 */
	public static void addExtensionAttribute(HasExtensionAttributes hasExtensionAttributes, String attributeName, String attributeValue) {
		if (StringUtils.isNotEmpty(attributeValue)) {
			hasExtensionAttributes.addAttribute(createExtensionAttribute(attributeName, attributeValue, null, null));
		}
	}

	/**
	 * Null or empty values add nothing; convertJsonToIndexingFilterItems relies on this to drop
	 * empty filters.
	 */
	public static void addFlowableExtensionElement(BaseElement baseElement, String name, String value) {
		if (StringUtils.isNotEmpty(value)) {
			baseElement.addExtensionElement(createFlowableExtensionElement(name, value));
		}
	}

	/**
	 * Writes the inverse of what addRemainingAttributes reads: a translation or
	 * definitionTranslation flowable element whose text is the value, with key and locale
	 * attributes. Blank values, including whitespace only, are skipped.
	 */
	public static void addTranslationProperty(BaseElement baseElement, Property property, String locale, String value) {
		if (StringUtils.isNotBlank(value)) {
			String elementName = Boolean.TRUE.equals(property.getDefinitionTranslation())
					? "definitionTranslation"
					: "translation";
			ExtensionElement extensionElement = createFlowableExtensionElement(elementName, value);
			baseElement.addExtensionElement(extensionElement);

			String key = BpmnJsonConverterUtil.getMultiLanguageTranslationKey(property);
			extensionElement.addAttribute(createExtensionAttribute("key", key, null, null));
			extensionElement.addAttribute(createExtensionAttribute("locale", locale, null, null));
		}
	}

	/**
	 * The label position is stored relative to the parent, so a label at (150, 80) under a parent
	 * at (100, 50) gives (50, 30). Width and height are copied unchanged.
	 */
	public static void addLabelProperties(ObjectNode propertiesNode, GraphicInfo labelInfo, double parentX, double parentY) {
		ObjectNode positionNode = objectMapper.createObjectNode();
		positionNode.put("x", labelInfo.getX() - parentX);
		positionNode.put("y", labelInfo.getY() - parentY);

		ObjectNode dimensionsNode = objectMapper.createObjectNode();
		dimensionsNode.put("width", labelInfo.getWidth());
		dimensionsNode.put("height", labelInfo.getHeight());

		propertiesNode.set("labelPosition", positionNode);
		propertiesNode.set("labelDimensions", dimensionsNode);

		// Rotation is written only when positive, so a zero or negative rotation leaves no
		// labelrotation entry.
		if (labelInfo.getRotation() > 0) {
			propertiesNode.put("labelrotation", labelInfo.getRotation());
		}
	}
}
