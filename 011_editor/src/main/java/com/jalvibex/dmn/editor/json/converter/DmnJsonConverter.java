/*
 * Translates between the Flowable DMN object model and the editor JSON in both directions.
 * convertToJson picks the decision service form whenever the definition holds a decision service,
 * and otherwise writes the first decision's table. convertToDmnDefinition chooses by whether the
 * JSON has childShapes. On the way out, createShape and createDockers turn absolute diagram
 * coordinates into parent-relative ones; on the way in, createGraphicInfo and createWaypoints add
 * the parent origin back. Decision shapes are tied to decision table models through the conversion
 * contexts, which look models up by key and the dmn model type.
 */
package com.jalvibex.dmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.flowable.dmn.model.BuiltinAggregator;
import org.flowable.dmn.model.Decision;
import org.flowable.dmn.model.DecisionRule;
import org.flowable.dmn.model.DecisionService;
import org.flowable.dmn.model.DecisionTable;
import org.flowable.dmn.model.DmnDefinition;
import org.flowable.dmn.model.DmnDiDiagram;
import org.flowable.dmn.model.DmnElementReference;
import org.flowable.dmn.model.GraphicInfo;
import org.flowable.dmn.model.HitPolicy;
import org.flowable.dmn.model.InformationRequirement;
import org.flowable.dmn.model.InputClause;
import org.flowable.dmn.model.LiteralExpression;
import org.flowable.dmn.model.OutputClause;
import org.flowable.dmn.model.RuleInputClauseContainer;
import org.flowable.dmn.model.RuleOutputClauseContainer;
import org.flowable.dmn.model.UnaryTests;

/**
 * Converts DMN definitions to and from the editor JSON.
 * <p>
 * A decision table model is a flat object {id, key, name, description, hitIndicator,
 * collectOperator, inputExpressions, outputExpressions, rules}. Each expression is {id, label,
 * variableId, type, entries}; each rule maps expression ids to the entry texts.
 * <p>
 * A decision service model is a shape model. The root properties hold id, key, name and
 * description; its child shape "DecisionService" (properties id, name) holds the "Decision" shapes
 * (properties id, name, decisiontablereference {id, key}) and the "InformationRequirement" edges
 * (source and target decision shape ids, dockers as absolute waypoints). The service's dockers are
 * its divider line, relative to the service like the bounds of its children: decisions above it
 * are output decisions, the others encapsulated. Decision tables come from the referenced decision
 * table models.
 */
public class DmnJsonConverter {

    /**
     * Set on each definition built from JSON; no namespace is read from the JSON, so every
     * converted definition gets this one.
     */
    protected static final String DMN_NAMESPACE = "http://www.flowable.org/dmn";

    /**
     * Used here only to create empty object and array nodes, so its serialization settings play no
     * part.
     */
    protected ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The decision id doubles as its key, so the model key and the decision table reference key
     * written to JSON are both the decision id.
     */
    public String getDecisionKey(Decision decision) {
        return decision.getId();
    }

    /**
     * Falls back to the key only when the name is null or empty; a blank name such as a single
     * space is kept.
     */
    public String getDecisionName(Decision decision) {
        return StringUtils.defaultIfEmpty(decision.getName(), getDecisionKey(decision));
    }

    /**
     * The decision service JSON when the definition has a decision service, else the decision
     * table JSON of its first decision.
     */
    public ObjectNode convertToJson(DmnDefinition definition, JsonConversionContext context) {
        // Checked first, so a definition holding both plain decisions and a decision service is
        // written in the service form.
        if (!definition.getDecisionServices().isEmpty()) {
            return convertToDecisionServiceJson(definition, context);
        }
        return convertToDecisionTableJson(definition);
    }

    public ObjectNode convertToDecisionTableJson(DmnDefinition definition) {
        // get(0) throws IndexOutOfBoundsException when the definition has no decisions, and
        // decisions after the first are not written.
        Decision decision = definition.getDecisions().get(0);
        // Definition name and description win when not blank; otherwise the decision's own are
        // used, and the decision name itself falls back to its id. Example: definition name " "
        // with decision name null and id d1 gives name d1.
        return convertToDecisionTableDecisionJson(decision, definition.getId(),
                StringUtils.defaultIfBlank(definition.getName(), getDecisionName(decision)),
                StringUtils.defaultIfBlank(definition.getDescription(), decision.getDescription()));
    }

    public ObjectNode convertToDecisionTableDecisionJson(Decision decision, String definitionKey, String name, String description) {
        ObjectNode modelNode = objectMapper.createObjectNode();
        // The JSON id is the definition id and key is the decision id; convertToDmnDefinition
        // reads them back in the same roles.
        modelNode.put("id", definitionKey);
        modelNode.put("key", getDecisionKey(decision));
        modelNode.put("name", name);
        modelNode.put("description", description);

        // All three arrays are created before the expression check, so a decision whose expression
        // is not a decision table still yields empty inputExpressions, outputExpressions and
        // rules.
        ArrayNode inputsNode = modelNode.putArray("inputExpressions");
        ArrayNode outputsNode = modelNode.putArray("outputExpressions");
        ArrayNode rulesNode = modelNode.putArray("rules");
        if (decision.getExpression() instanceof DecisionTable decisionTable) {
            // Policies are written as enum constant names, which convertToDecision reads back with
            // valueOf; a null policy or aggregation leaves its key out.
            if (decisionTable.getHitPolicy() != null) {
                modelNode.put("hitIndicator", decisionTable.getHitPolicy().name());
            }
            if (decisionTable.getAggregation() != null) {
                modelNode.put("collectOperator", decisionTable.getAggregation().name());
            }
            for (InputClause input : decisionTable.getInputs()) {
                LiteralExpression inputExpression = input.getInputExpression();
                // For inputs, variableId is the input expression text and type is its typeRef;
                // both are null when the clause has no input expression.
                addExpressionNode(inputsNode, input.getId(), input.getLabel(), inputExpression != null ? inputExpression.getText() : null,
                        inputExpression != null ? inputExpression.getTypeRef() : null, input.getInputValues());
            }
            for (OutputClause output : decisionTable.getOutputs()) {
                // For outputs, variableId is the output name, the same field convertToDecision
                // fills from it.
                addExpressionNode(outputsNode, output.getId(), output.getLabel(), output.getName(), output.getTypeRef(), output.getOutputValues());
            }
            for (DecisionRule rule : decisionTable.getRules()) {
                // Each rule becomes one object keyed by clause id and holding the entry text, or
                // null when the entry is missing; clause ids must be distinct across inputs and
                // outputs for each entry to keep its own key.
                ObjectNode ruleNode = rulesNode.addObject();
                for (RuleInputClauseContainer entry : rule.getInputEntries()) {
                    ruleNode.put(entry.getInputClause().getId(), entry.getInputEntry() != null ? entry.getInputEntry().getText() : null);
                }
                for (RuleOutputClauseContainer entry : rule.getOutputEntries()) {
                    ruleNode.put(entry.getOutputClause().getId(), entry.getOutputEntry() != null ? entry.getOutputEntry().getText() : null);
                }
            }
        }
        return modelNode;
    }

    /**
     * Decision service JSON for the first decision service, with the decision DI of the
     * definition.
     */
    public ObjectNode convertToDecisionServiceJson(DmnDefinition definition, JsonConversionContext context) {
        // Only the first decision service is written, and get(0) throws when there is none;
        // convertToJson calls this only when at least one exists.
        DecisionService decisionService = definition.getDecisionServices().get(0);
        // The canvas gets zero bounds because no graphic info is passed.
        ObjectNode modelNode = createShape("canvas", "DMNDiagram", null, 0, 0);
        ObjectNode rootProperties = modelNode.putObject("properties");
        rootProperties.put("id", definition.getId());
        rootProperties.put("key", decisionService.getId());
        // Prefers the definition name unless it is null or empty, then the service name.
        rootProperties.put("name", StringUtils.defaultIfEmpty(definition.getName(), decisionService.getName()));
        rootProperties.put("description", definition.getDescription());

        // With a parent offset of 0 the service bounds stay absolute, and its x and y, or 0
        // without DI, become the origin for its children and divider line.
        GraphicInfo serviceInfo = definition.getGraphicInfo(decisionService.getId());
        ObjectNode serviceShape = createShape(decisionService.getId(), "DecisionService", serviceInfo, 0, 0);
        ((ArrayNode) modelNode.get("childShapes")).add(serviceShape);
        serviceShape.putObject("properties").put("id", decisionService.getId()).put("name", decisionService.getName());
        double serviceX = serviceInfo != null ? serviceInfo.getX() : 0;
        double serviceY = serviceInfo != null ? serviceInfo.getY() : 0;
        // Divider waypoints are made service-relative. Example: service at (100, 50) with a
        // divider point at (100, 200) gives docker (0, 150).
        serviceShape.set("dockers", createDockers(definition.getDecisionServiceDividerGraphicInfo(decisionService.getId()), serviceX, serviceY));

        ArrayNode childShapes = (ArrayNode) serviceShape.get("childShapes");
        // Output decisions are listed before encapsulated ones, which sets the child order in the
        // JSON.
        List<DmnElementReference> decisionReferences = new ArrayList<>(decisionService.getOutputDecisions());
        decisionReferences.addAll(decisionService.getEncapsulatedDecisions());
        for (DmnElementReference decisionReference : decisionReferences) {
            // A reference that resolves to no decision is skipped, leaving no shape and no edges
            // for it.
            Decision decision = definition.getDecisionById(decisionReference.getParsedId());
            if (decision == null) {
                continue;
            }
            // Decision bounds are relative to the service. Example: a decision at (150, 80) in a
            // service at (100, 50) gets upperLeft (50, 30).
            ObjectNode decisionShape = createShape(decision.getId(), "Decision", definition.getGraphicInfo(decision.getId()), serviceX, serviceY);
            ObjectNode decisionProperties = decisionShape.putObject("properties");
            decisionProperties.put("id", decision.getId());
            decisionProperties.put("name", decision.getName());
            String decisionKey = getDecisionKey(decision);
            // When the context knows a dmn model with this key, its id is used; otherwise the id
            // is "importId_" plus the key, e.g. importId_d1 for key d1.
            String modelId = context != null && context.hasModelInfoForKey(decisionKey, ModelType.dmn)
                    ? context.getModelInfoByKey(decisionKey, ModelType.dmn).getId() : "importId_" + decisionKey;
            decisionProperties.putObject("decisiontablereference").put("id", modelId).put("key", decisionKey);
            childShapes.add(decisionShape);

            // Each requirement of this decision becomes an edge in the same childShapes array as
            // the decision shapes; a requirement without a required decision gets no edge.
            for (InformationRequirement requirement : decision.getRequiredDecisions()) {
                if (requirement.getRequiredDecision() == null) {
                    continue;
                }
                ObjectNode edgeShape = createShape(requirement.getId(), "InformationRequirement", null, 0, 0);
                // Edges carry no bounds; their geometry lives only in dockers.
                edgeShape.remove("bounds");
                edgeShape.putObject("properties").put("id", requirement.getId());
                // Target is this decision's id and source is the required decision's parsed id;
                // convertToDecisionService resolves both against the resourceIds of decision
                // shapes.
                edgeShape.put("source", requirement.getRequiredDecision().getParsedId());
                edgeShape.put("target", decision.getId());
                // Offsets of 0 leave edge waypoints absolute, unlike decision bounds and the
                // divider.
                edgeShape.set("dockers", createDockers(definition.getFlowLocationGraphicInfo(requirement.getId()), 0, 0));
                childShapes.add(edgeShape);
            }
        }
        return modelNode;
    }

    /**
     * Shape JSON (with childShapes) gives a decision service definition, anything else a decision
     * table definition. Decision tables of a service are taken from the models that the context
     * returns for their reference keys.
     */
    public DmnDefinition convertToDmnDefinition(JsonNode modelNode, ModelConversionContext context) {
        DmnDefinition definition = new DmnDefinition();
        definition.setNamespace(DMN_NAMESPACE);

        // Any JSON without childShapes is treated as a flat decision table model, even when it has
        // none of the expected keys.
        if (!modelNode.has("childShapes")) {
            // A missing key reads as null. Example: key d1 with an empty or missing id gives
            // definition id definition_d1, while a missing key as well gives definition_null.
            String key = modelNode.path("key").asText(null);
            definition.setId(StringUtils.defaultIfEmpty(modelNode.path("id").asText(null), "definition_" + key));
            definition.setName(modelNode.path("name").asText(null));
            definition.setDescription(modelNode.path("description").asText(null));
            // The single decision takes the JSON key as its id and reuses the definition name and
            // description.
            definition.addDecision(convertToDecision(modelNode, key, definition.getName(), definition.getDescription()));
            return definition;
        }

        // Shape JSON keeps id, key, name and description among the root shape properties, so they
        // are read through the CommonJsonUtil property lookups instead of top-level fields.
        String key = CommonJsonUtil.getPropertyValueAsString("key", modelNode);
        String definitionId = CommonJsonUtil.getPropertyValueAsString("id", modelNode);
        // Same fallback as the flat case: an empty id becomes "definition_" plus the key.
        definition.setId(StringUtils.defaultIfEmpty(definitionId, "definition_" + key));
        definition.setName(CommonJsonUtil.getPropertyValueAsString("name", modelNode));
        definition.setDescription(CommonJsonUtil.getPropertyValueAsString("description", modelNode));

        // Each top-level DecisionService shape is converted, each adding its own service and
        // diagram; other top-level shapes are ignored.
        for (JsonNode serviceShape : modelNode.path("childShapes")) {
            if ("DecisionService".equals(CommonJsonUtil.determineStencilId(serviceShape))) {
                convertToDecisionService(serviceShape, definition, context);
            }
        }
        return definition;
    }

    /**
     * Builds one decision service with its own DI diagram in two passes: decision shapes first,
     * then InformationRequirement edges, which need the decisionsByShapeId map filled by the first
     * pass.
     */
    protected void convertToDecisionService(JsonNode serviceShape, DmnDefinition definition, ModelConversionContext context) {
        DecisionService decisionService = new DecisionService();
        decisionService.setId(CommonJsonUtil.getElementId(serviceShape));
        decisionService.setName(CommonJsonUtil.getPropertyValueAsString("name", serviceShape));
        definition.addDecisionService(decisionService);

        DmnDiDiagram diagram = new DmnDiDiagram();
        // All graphic info of this service is stored under this diagram id, e.g. DMNDiagram_svc1
        // for service svc1.
        diagram.setId("DMNDiagram_" + decisionService.getId());
        definition.addDiDiagram(diagram);
        // A parent offset of 0 keeps the service coordinates absolute; its x and y then serve as
        // the origin for the children and the divider.
        GraphicInfo serviceInfo = createGraphicInfo(serviceShape, 0, 0);
        definition.addGraphicInfoByDiagramId(diagram.getId(), decisionService.getId(), serviceInfo);

        // Divider dockers are service-relative, so the service origin is added. Example: service
        // at (100, 50) with docker (0, 150) gives waypoint (100, 200).
        List<GraphicInfo> divider = createWaypoints(serviceShape, serviceInfo.getX(), serviceInfo.getY());
        // Only the first divider point's y is used; with no divider, Double.MAX_VALUE puts every
        // decision above the line, so all of them become output decisions.
        double dividerY = divider.isEmpty() ? Double.MAX_VALUE : divider.get(0).getY();
        // An empty divider is not stored, so writing the JSON back yields an empty dockers array.
        if (!divider.isEmpty()) {
            definition.addDecisionServiceDividerGraphicInfoListByDiagramId(diagram.getId(), decisionService.getId(), divider);
        }

        // Keyed by shape resourceId, the value edges use as source and target.
        Map<String, Decision> decisionsByShapeId = new HashMap<>();
        for (JsonNode shape : serviceShape.path("childShapes")) {
            if (!"Decision".equals(CommonJsonUtil.determineStencilId(shape))) {
                continue;
            }
            String decisionId = CommonJsonUtil.getElementId(shape);
            String name = CommonJsonUtil.getPropertyValueAsString("name", shape);
            JsonNode referenceNode = CommonJsonUtil.getProperty("decisiontablereference", shape);
            // A non-empty decisiontablereference-run property takes precedence over the key inside
            // the decisiontablereference object.
            String referenceKey = StringUtils.defaultIfEmpty(CommonJsonUtil.getPropertyValueAsString("decisiontablereference-run", shape),
                    referenceNode != null ? referenceNode.path("key").asText(null) : null);
            // Without a reference key or a context, tableNode is null and no table is loaded.
            JsonNode tableNode = referenceKey != null && context != null ? context.getModelJsonByKey(referenceKey, ModelType.dmn) : null;

            // Without table JSON the decision is created empty, with no expression.
            Decision decision = tableNode != null ? convertToDecision(tableNode, decisionId, name, null) : new Decision();
            // Set in both branches so the empty Decision also gets the shape's id and name.
            decision.setId(decisionId);
            decision.setName(name);
            definition.addDecision(decision);
            // Decisions are looked up by resourceId, while the decision id itself comes from
            // getElementId.
            decisionsByShapeId.put(shape.path("resourceId").asText(), decision);

            // Child bounds are service-relative, so the service origin is added back.
            GraphicInfo decisionInfo = createGraphicInfo(shape, serviceInfo.getX(), serviceInfo.getY());
            definition.addGraphicInfoByDiagramId(diagram.getId(), decisionId, decisionInfo);
            DmnElementReference reference = createReference(decisionId);
            // Sorted by vertical centre. Example: y 60 and height 80 give centre 100, an output
            // decision with the divider at 200; y 180 gives centre 220, an encapsulated one.
            if (decisionInfo.getY() + decisionInfo.getHeight() / 2 < dividerY) {
                decisionService.addOutputDecision(reference);
            } else {
                decisionService.addEncapsulatedDecision(reference);
            }
        }

        // A second pass over the same children, run after every decision is registered, so an edge
        // may come before its decisions in the JSON.
        for (JsonNode shape : serviceShape.path("childShapes")) {
            if (!"InformationRequirement".equals(CommonJsonUtil.determineStencilId(shape))) {
                continue;
            }
            Decision source = decisionsByShapeId.get(shape.path("source").asText());
            Decision target = decisionsByShapeId.get(shape.path("target").asText());
            // Edges whose ends are not both decision shapes of this service are skipped without
            // error.
            if (source != null && target != null) {
                InformationRequirement requirement = new InformationRequirement();
                requirement.setId(CommonJsonUtil.getElementId(shape));
                // The requirement is stored on the target decision and points at the source by "#"
                // plus its id.
                requirement.setRequiredDecision(createReference(source.getId()));
                target.addRequiredDecision(requirement);
                // Edge dockers are absolute, so no offset is added.
                definition.addFlowGraphicInfoListByDiagramId(diagram.getId(), requirement.getId(), createWaypoints(shape, 0, 0));
            }
        }
    }

    /**
     * A decision with the decision table of a decision table JSON. Expressions without an id get
     * "inputExpression_n" or "outputExpression_n"; a rule without a value for an expression gets
     * an empty entry.
     */
    protected Decision convertToDecision(JsonNode tableNode, String decisionId, String name, String description) {
        Decision decision = new Decision();
        decision.setId(decisionId);
        decision.setName(name);
        decision.setDescription(description);

        DecisionTable decisionTable = new DecisionTable();
        // The table id is "decisionTable_" plus the decision id, e.g. decisionTable_d1.
        decisionTable.setId("decisionTable_" + decisionId);
        // A missing hitIndicator defaults to FIRST; a value that is not a HitPolicy constant name
        // makes valueOf throw IllegalArgumentException.
        decisionTable.setHitPolicy(HitPolicy.valueOf(tableNode.path("hitIndicator").asText(HitPolicy.FIRST.name())));
        String collectOperator = tableNode.path("collectOperator").asText(null);
        // The aggregation is kept only for COLLECT with a non-empty operator, so a collectOperator
        // beside any other policy is dropped; an unknown operator name makes valueOf throw.
        if (decisionTable.getHitPolicy() == HitPolicy.COLLECT && StringUtils.isNotEmpty(collectOperator)) {
            decisionTable.setAggregation(BuiltinAggregator.valueOf(collectOperator));
        }
        decision.setExpression(decisionTable);

        // index starts at 1, numbers each clause and forms fallback ids; it advances for every
        // input, so a third input without an id becomes inputExpression_3.
        int index = 1;
        for (JsonNode inputNode : tableNode.path("inputExpressions")) {
            InputClause input = new InputClause();
            input.setId(inputNode.path("id").asText("inputExpression_" + index));
            input.setLabel(inputNode.path("label").asText(null));
            input.setInputNumber(index++);
            LiteralExpression inputExpression = new LiteralExpression();
            // The expression id derives from the clause id, e.g. inputExpression_1_expression.
            inputExpression.setId(input.getId() + "_expression");
            // variableId becomes the input expression text, the reverse of what the JSON writer
            // does.
            inputExpression.setText(inputNode.path("variableId").asText(null));
            inputExpression.setTypeRef(inputNode.path("type").asText(null));
            input.setInputExpression(inputExpression);
            input.setInputValues(createUnaryTests(inputNode.path("entries")));
            decisionTable.addInput(input);
        }

        // Reset so outputs are numbered from 1 on their own.
        index = 1;
        for (JsonNode outputNode : tableNode.path("outputExpressions")) {
            OutputClause output = new OutputClause();
            output.setId(outputNode.path("id").asText("outputExpression_" + index));
            output.setLabel(outputNode.path("label").asText(null));
            output.setName(outputNode.path("variableId").asText(null));
            output.setTypeRef(outputNode.path("type").asText(null));
            output.setOutputNumber(index++);
            output.setOutputValues(createUnaryTests(outputNode.path("entries")));
            decisionTable.addOutput(output);
        }

        // Rules are numbered from 1 in JSON order, and the number goes into each entry id.
        int ruleNumber = 1;
        for (JsonNode ruleNode : tableNode.path("rules")) {
            DecisionRule rule = new DecisionRule();
            rule.setRuleNumber(ruleNumber++);
            // Entries are made per clause, so every rule has one entry for each input and output
            // in clause order; rule keys matching no clause are ignored, and a missing key gives
            // empty text.
            for (InputClause input : decisionTable.getInputs()) {
                UnaryTests inputEntry = new UnaryTests();
                // Entry ids join clause id and rule number, e.g. inputEntry_inputExpression_1_2
                // for rule 2.
                inputEntry.setId("inputEntry_" + input.getId() + "_" + rule.getRuleNumber());
                inputEntry.setText(ruleNode.path(input.getId()).asText(""));
                rule.addInputEntry(new RuleInputClauseContainer(input, inputEntry));
            }
            for (OutputClause output : decisionTable.getOutputs()) {
                LiteralExpression outputEntry = new LiteralExpression();
                outputEntry.setId("outputEntry_" + output.getId() + "_" + rule.getRuleNumber());
                outputEntry.setText(ruleNode.path(output.getId()).asText(""));
                rule.addOutputEntry(new RuleOutputClauseContainer(output, outputEntry));
            }
            decisionTable.addRule(rule);
        }
        return decision;
    }

    /**
     * The entries as a quoted, comma separated text; null when there are none.
     */
    protected UnaryTests createUnaryTests(JsonNode entriesNode) {
        // Empty and missing entries are skipped; a non-text node contributes its text form, so a
        // number 5 becomes "5".
        List<Object> values = new ArrayList<>();
        for (JsonNode entryNode : entriesNode) {
            if (StringUtils.isNotEmpty(entryNode.asText())) {
                values.add(entryNode.asText());
            }
        }
        // Null rather than an empty UnaryTests when nothing is left.
        if (values.isEmpty()) {
            return null;
        }
        UnaryTests unaryTests = new UnaryTests();
        unaryTests.setTextValues(values);
        StringBuilder text = new StringBuilder();
        // Each value is wrapped in double quotes and joined by commas. Example: entries a and b
        // give the text "a","b".
        for (Object value : values) {
            text.append(text.length() > 0 ? "," : "").append('"').append(value).append('"');
        }
        unaryTests.setText(text.toString());
        return unaryTests;
    }

    /**
     * Writes one expression object; the addObject call appends it to the array, so clause order is
     * preserved.
     */
    protected void addExpressionNode(ArrayNode expressionsNode, String id, String label, String variableId, String type, UnaryTests values) {
        ObjectNode expressionNode = expressionsNode.addObject();
        expressionNode.put("id", id);
        expressionNode.put("label", label);
        expressionNode.put("variableId", variableId);
        expressionNode.put("type", type);
        ArrayNode entriesNode = expressionNode.putArray("entries");
        // Text values win when present; otherwise the text is split on commas and stripped of
        // quotes, so "a","b" gives entries a and b.
        if (values != null && values.getTextValues() != null && !values.getTextValues().isEmpty()) {
            values.getTextValues().forEach(value -> entriesNode.add(String.valueOf(value)));
        } else if (values != null && StringUtils.isNotEmpty(values.getText())) {
            for (String value : values.getText().split(",")) {
                // Trimming first lets the quotes at both ends be stripped; a comma inside a quoted
                // value still splits it into two entries.
                entriesNode.add(StringUtils.strip(value.trim(), "\""));
            }
        }
    }

    /**
     * References are local fragment hrefs: "#" plus the id.
     */
    protected DmnElementReference createReference(String id) {
        DmnElementReference reference = new DmnElementReference();
        reference.setHref("#" + id);
        return reference;
    }

    /**
     * A shape with bounds relative to parentX, parentY (when graphicInfo is given) and an empty
     * childShapes array.
     */
    protected ObjectNode createShape(String id, String stencilId, GraphicInfo graphicInfo, double parentX, double parentY) {
        ObjectNode shapeNode = objectMapper.createObjectNode();
        shapeNode.put("resourceId", id);
        shapeNode.putObject("stencil").put("id", stencilId);
        ObjectNode boundsNode = shapeNode.putObject("bounds");
        // Without graphic info the bounds collapse to (0, 0). Example: x 150, y 80, width 100,
        // height 60 under parent (100, 50) give upperLeft (50, 30) and lowerRight (150, 90).
        double x = graphicInfo != null ? graphicInfo.getX() - parentX : 0;
        double y = graphicInfo != null ? graphicInfo.getY() - parentY : 0;
        boundsNode.putObject("upperLeft").put("x", x).put("y", y);
        boundsNode.putObject("lowerRight").put("x", x + (graphicInfo != null ? graphicInfo.getWidth() : 0))
                .put("y", y + (graphicInfo != null ? graphicInfo.getHeight() : 0));
        // childShapes is always present, so callers can cast it to ArrayNode and add children.
        shapeNode.putArray("childShapes");
        return shapeNode;
    }

    /**
     * Reverse of createShape: width and height are corner differences and the parent origin is
     * added back; missing bounds read as 0. Example: upperLeft (50, 30), lowerRight (150, 90)
     * under (100, 50) give x 150, y 80, width 100, height 60.
     */
    protected GraphicInfo createGraphicInfo(JsonNode shapeNode, double parentX, double parentY) {
        JsonNode upperLeft = shapeNode.path("bounds").path("upperLeft");
        JsonNode lowerRight = shapeNode.path("bounds").path("lowerRight");
        GraphicInfo graphicInfo = new GraphicInfo();
        graphicInfo.setX(upperLeft.path("x").asDouble() + parentX);
        graphicInfo.setY(upperLeft.path("y").asDouble() + parentY);
        graphicInfo.setWidth(lowerRight.path("x").asDouble() - upperLeft.path("x").asDouble());
        graphicInfo.setHeight(lowerRight.path("y").asDouble() - upperLeft.path("y").asDouble());
        return graphicInfo;
    }

    /**
     * A null waypoint list gives an empty array, so the JSON always has a dockers array; each
     * point is shifted by minus the offset.
     */
    protected ArrayNode createDockers(List<GraphicInfo> waypoints, double offsetX, double offsetY) {
        ArrayNode dockersNode = objectMapper.createArrayNode();
        if (waypoints != null) {
            for (GraphicInfo waypoint : waypoints) {
                dockersNode.addObject().put("x", waypoint.getX() - offsetX).put("y", waypoint.getY() - offsetY);
            }
        }
        return dockersNode;
    }

    /**
     * Missing dockers give an empty list, which convertToDecisionService treats as having no
     * divider.
     */
    protected List<GraphicInfo> createWaypoints(JsonNode shapeNode, double offsetX, double offsetY) {
        List<GraphicInfo> waypoints = new ArrayList<>();
        for (JsonNode dockerNode : shapeNode.path("dockers")) {
            GraphicInfo waypoint = new GraphicInfo();
            waypoint.setX(dockerNode.path("x").asDouble() + offsetX);
            waypoint.setY(dockerNode.path("y").asDouble() + offsetY);
            waypoints.add(waypoint);
        }
        return waypoints;
    }
}
