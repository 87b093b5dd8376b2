/*
 * Tracks which Flowable variable scope is running on the current thread by listening to BPMN and
 * CMMN engine events, then reads dot-paths into that scope's variables and reports which watched
 * values changed between calls. The listener sets a thread-local when a process, case or activity
 * starts and clears it on process or case end events; trackVars reads each watched path from that
 * scope, compares it with a JSON snapshot kept in a variable, and writes the new snapshot back.
 * Paths starting with root first climb through call activities and process-case callbacks to the
 * outermost process instance or case.
 */
package com.customer.work.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.flowable.cmmn.api.CmmnRuntimeService;
import org.flowable.cmmn.api.runtime.CaseInstance;
import org.flowable.cmmn.api.runtime.PlanItemInstance;
import org.flowable.cmmn.engine.CmmnEngineConfiguration;
import org.flowable.cmmn.engine.impl.persistence.entity.CaseInstanceEntity;
import org.flowable.common.engine.api.delegate.event.FlowableEngineEntityEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEvent;
import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.engine.ProcessEngineConfiguration;
import org.flowable.engine.RuntimeService;
import org.flowable.engine.delegate.DelegateExecution;
import org.flowable.engine.delegate.event.FlowableActivityEvent;
import org.flowable.engine.impl.persistence.entity.ExecutionEntity;
import org.flowable.engine.impl.util.CommandContextUtil;
import org.flowable.engine.runtime.Execution;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.variable.api.delegate.VariableScope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * VarUtils — Path-based variable read/write + diff tracking for BPMN ExecutionEntity and CMMN CaseInstanceEntity.
 *
 * The current scope is taken from a thread-local that is set when a process or case starts, and
 * again when a process activity starts, and cleared when the process or case ends.
 *
 * ── trackVars(snapshotPath, variablePathsCsv) ────────────────────────────────
 *   Reads current variable values from paths, compares with previously stored snapshot,
 *   saves new values, and RETURNS a diff array of what changed since last call.
 *   The snapshot is stored as a JSON string at snapshotPath.
 *
 *   Parameters:
 *     snapshotPath      — dot-path to store the snapshot map (use a PRIVATE sub-path to avoid collisions)
 *     variablePathsCsv  — comma-separated dot-paths to watch (can include "root." prefix)
 *
 *   Returns: ArrayNode of change objects:
 *     [{"path":"orderStatus", "oldValue":"NEW", "newValue":"SHIPPED"}, ...]
 *
 *   Usage:
 *   ─────────────────────────────────────────────────────────────────────────
 *   // Call #1: first call, oldValues are null — every non-null value is reported as changed
 *   ArrayNode diff = varUtils.trackVars(
 *       "_trackSnap",
 *       "orderStatus,root.customerId,total"
 *   );
 *   // diff = [{"path":"orderStatus","oldValue":null,"newValue":"NEW"}, ...]
 *
 *   // Call #2: after orderStatus changed
 *   ArrayNode diff2 = varUtils.trackVars("_trackSnap", "orderStatus,root.customerId,total");
 *   // diff2 = [{"path":"orderStatus","oldValue":"NEW","newValue":"SHIPPED"}]
 *   ─────────────────────────────────────────────────────────────────────────
 *
 * PATH SYNTAX (read):
 *     "orderId"                → scope.getVariable("orderId")
 *     "order.status"           → scope.getVariable("order") → ["status"]
 *     "root.customerId"        → climb to root execution/case → getVariable("customerId")
 *     "items.0"                → scope.getVariable("items")[0]
 *     "items.0.price"          → scope.getVariable("items")[0].price
 *     "config.db.host"         → scope.getVariable("config")["db"]["host"]
 *
 * PATH SYNTAX (write, used for the snapshot):
 *     "config.db.host"    → scope.getVariable("config") → ["db"]["host"] = value
 *     "root.orderId"      → root.setVariable("orderId", value)
 *     "simpleVar"         → scope.setVariable("simpleVar", value)
 *
 * NOT SUPPORTED:   brackets (items[0]), wildcards (*), ranges (1:3), filters
 */
@Component("varUtils")
public class VarUtils implements FlowableEventListener, SmartInitializingSingleton {

    private static final Logger LOGGER = LoggerFactory.getLogger(VarUtils.class);
    /**
     * Set by PROCESS_STARTED, ACTIVITY_STARTED or CASE_STARTED and cleared by any end event on the same
     * thread. ACTIVITY_STARTED sets it for a process that resumes after a wait state or in an async job.
     * There is no stack: a nested start replaces the outer scope, and the nested end clears it for
     * the outer one too.
     */
    private static final ThreadLocal<VariableScope> SCOPE = new ThreadLocal<>();
    /**
     * Kept apart from any Spring-managed mapper; every value in a diff and every stored snapshot
     * is built with it, so dates appear as ISO-8601 text.
     */
    private static final ObjectMapper MAPPER;
    /**
     * Numbers compare by value, so a reloaded IntNode or DoubleNode matches a LongNode or DecimalNode.
     */
    private static final Comparator<JsonNode> VALUE_COMPARATOR = VarUtils::compareNodes;

    static {
        MAPPER = new ObjectMapper();
        MAPPER.registerModule(new JavaTimeModule());
        MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
    }

    @Autowired private ProcessEngineConfiguration processEngineConfiguration;
    @Autowired private CmmnEngineConfiguration cmmnEngineConfiguration;
    @Autowired private RuntimeService runtimeService;
    @Autowired private CmmnRuntimeService cmmnRuntimeService;

    /**
     * Runs after every singleton bean exists, so both engine configurations are built when this
     * same instance registers itself on each dispatcher; a missing configuration is skipped.
     */
    @Override
    public void afterSingletonsInstantiated() {
        if (processEngineConfiguration != null) {
            processEngineConfiguration.getEventDispatcher().addEventListener(this);
            LOGGER.debug("varUtils registered on BPMN event dispatcher");
        }
        if (cmmnEngineConfiguration != null) {
            cmmnEngineConfiguration.getEventDispatcher().addEventListener(this);
            LOGGER.debug("varUtils registered on CMMN event dispatcher");
        }
    }

    @Override
    public void onEvent(FlowableEvent event) {
        // Only entity events and activity events are handled, matched by enum name; every other
        // event leaves the thread-local untouched.
        if (event instanceof FlowableEngineEntityEvent entityEvent) {
            String typeName = event.getType().name();
            Object entity = entityEvent.getEntity();

            if (entity instanceof ExecutionEntity execution) {
                switch (typeName) {
                    case "PROCESS_STARTED" -> SCOPE.set(execution);
                    case "PROCESS_CANCELLED",
                         "PROCESS_COMPLETED",
                         "PROCESS_COMPLETED_WITH_ERROR_END_EVENT",
                         "PROCESS_COMPLETED_WITH_ESCALATION_END_EVENT",
                         "PROCESS_COMPLETED_WITH_TERMINATE_END_EVENT" -> SCOPE.remove();
                    default -> { /* ignore */ }
                }
            } else if (entity instanceof CaseInstanceEntity caseInstance) {
                if ("CASE_STARTED".equals(typeName)) SCOPE.set(caseInstance);
                else if ("CASE_ENDED".equals(typeName)) SCOPE.remove();
            }
        } else if (event instanceof FlowableActivityEvent activityEvent && "ACTIVITY_STARTED".equals(event.getType().name())) {
            // The activity event carries only an execution id, so the entity is loaded through the
            // execution entity manager of the command context active during dispatch; this resets
            // the scope when a process continues on another thread or in a new transaction.
            SCOPE.set(CommandContextUtil.getExecutionEntityManager().findById(activityEvent.getExecutionId()));
        }
    }

    /**
     * False keeps an exception from this listener from failing the engine operation, and no
     * transaction-lifecycle firing means events arrive synchronously on the engine thread, which
     * the thread-local depends on.
     */
    @Override public boolean isFailOnException() { return false; }
    @Override public boolean isFireOnTransactionLifecycleEvent() { return false; }
    @Override public String getOnTransaction() { return null; }

    // ════════════════════════════════════════════════════════════════════════
    //  Public functions
    // ════════════════════════════════════════════════════════════════════════

    public ArrayNode trackVars(String snapshotPath, String variablePathsCsv) {
        // Blank arguments return an empty diff without reading or touching the snapshot.
        if (snapshotPath == null || snapshotPath.isBlank() || variablePathsCsv == null || variablePathsCsv.isBlank()) {
            LOGGER.debug("{}.trackVars: empty parameters", this.getClass().getName());
            return MAPPER.createArrayNode();
        }
        VariableScope currentScope = getCurrentScope();
        if (currentScope == null) {
            LOGGER.debug("{}.trackVars: currentScope not found", this.getClass().getName());
            return MAPPER.createArrayNode();
        }

        // Entries are trimmed and empty ones dropped, so "a, ,b," watches a and b; a path listed
        // twice is compared twice and, if changed, reported twice.
        List<String> paths = Arrays.stream(variablePathsCsv.split(","))
                .map(String::trim).filter(s -> !s.isEmpty()).toList();

        // Snapshot keys are the path strings exactly as written, so "root.x" and "x" are tracked
        // separately even when they name the same variable.
        Map<String, JsonNode> oldSnapshot = loadSnapshot(currentScope, snapshotPath);
        Map<String, JsonNode> newSnapshot = new HashMap<>();
        ArrayNode changes = MAPPER.createArrayNode();

        for (String path : paths) {
            // Missing variables and unresolvable paths become NullNode, which equals the NullNode
            // default below, so a path that has never had a value is not reported.
            JsonNode newValue = toJson(readVariableFromPath(currentScope, path));
            newSnapshot.put(path, newValue);

            // A path no longer in the CSV is neither reported nor kept, because only the newly
            // read paths go into the saved snapshot.
            JsonNode oldValue = oldSnapshot.getOrDefault(path, MAPPER.nullNode());
            // The comparator is applied to each value node, including those inside objects and
            // arrays: an IntNode 5 read back from the snapshot equals a new LongNode 5, and
            // DoubleNode 2.5 equals DecimalNode 2.50.
            if (!oldValue.equals(VALUE_COMPARATOR, newValue)) {
                ObjectNode change = MAPPER.createObjectNode();
                change.put("path", path);
                change.set("oldValue", oldValue);
                change.set("newValue", newValue);
                changes.add(change);
            }
        }

        // The snapshot is rewritten on every call, even with no changes; a failed save is only
        // logged, so the diff is still returned and the next call compares against the older
        // snapshot.
        saveSnapshot(currentScope, snapshotPath, newSnapshot);
        return changes;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Internal read / write
    // ════════════════════════════════════════════════════════════════════════

    private Object readVariableFromPath(VariableScope scope, String path) {
        String[] segments = path.split("\\.", -1);
        if (segments.length < 1) return null;

        int startIndex = 0;
        // Only a leading root is special: "root" alone gives null, and "root.root.x" climbs to the
        // root scope and then reads a variable named root.
        if ("root".equals(segments[0])) {
            if (segments.length < 2) return null;
            startIndex = 1;
            scope = getRootScope(scope);
        }

        // getRootScope gives null when the scope is neither an execution nor a case, or when the
        // climb fails.
        if (scope == null) return null;

        Object currentValue = scope.getVariable(segments[startIndex]);
        // Each further segment descends one level through getNestedVariable; for "items.0.price"
        // that is variable items, element 0, then its price, and any null on the way gives null.
        for (int i = startIndex + 1; i < segments.length; i++) {
            if (currentValue == null) return null;
            currentValue = getNestedVariable(currentValue, segments[i]);
        }
        return currentValue;
    }

    private void writeVariableToPath(VariableScope scope, String path, Object value) {
        String[] segments = path.split("\\.", -1);
        if (segments.length < 1) return;

        VariableScope targetScope;
        String[] varSegments;
        if ("root".equals(segments[0])) {
            if (segments.length < 2) return;
            targetScope = getRootScope(scope);
            varSegments = Arrays.copyOfRange(segments, 1, segments.length);
        } else {
            targetScope = scope;
            varSegments = segments;
        }

        if (targetScope == null) return;

        // Single variable — set directly at scope level
        if (varSegments.length == 1) {
            targetScope.setVariable(varSegments[0], value);
            return;
        }

        // Nested — read top-level, navigate/set down, then persist
        String topVar = varSegments[0];
        // If the top variable is missing nothing is created: parent stays null and setNestedValue
        // below logs and gives up.
        Object topValue = targetScope.getVariable(topVar);
        Object parent = topValue;

        // Navigate to parent of the leaf
        for (int i = 1; i < varSegments.length - 1; i++) {
            if (parent == null) {
                LOGGER.warn("varUtils.writeVariableToPath: null at '{}' in path '{}'",
                        varSegments[i - 1], path);
                return;
            }
            // Intermediate JSON objects come back from getNestedVariable as the nodes themselves,
            // so the leaf write lands inside the stored tree; for "config.db.host" parent ends as
            // config.db.
            parent = getNestedVariable(parent, varSegments[i]);
        }

        if (!setNestedValue(parent, varSegments[varSegments.length - 1], value, path)) return;
        targetScope.setVariable(topVar, topValue);
    }

    /**
     * Only a Map or an ObjectNode parent can take a key; lists, arrays, other objects and null
     * fail with a warning, and writeVariableToPath then stores nothing.
     */
    private boolean setNestedValue(Object parent, String key, Object value, String path) {
        if (parent instanceof Map map) {
            map.put(key, value);
            return true;
        }
        if (parent instanceof ObjectNode on) {
            on.set(key, toJson(value));
            return true;
        }
        LOGGER.warn("varUtils.writeVariableToPath: cannot set '{}' on {} in path '{}'",
                key, parent == null ? "null" : parent.getClass().getName(), path);
        return false;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Scope resolution
    // ════════════════════════════════════════════════════════════════════════

    private VariableScope getCurrentScope() {
        VariableScope scope = SCOPE.get();
        if (scope == null) {
            LOGGER.error("{}.getCurrentScope called without an active Flowable scope", this.getClass().getName());
        }
        return scope;
    }

    /**
     * An execution climbs from its process instance id and a case from its own id; any other
     * VariableScope type gives null.
     */
    private VariableScope getRootScope(VariableScope scope) {
        if (scope instanceof DelegateExecution ex) {
            return findBpmnRootScope(ex.getProcessInstanceId());
        } else if (scope instanceof CaseInstance ci) {
            return findCmmnRootScope(ci.getId());
        }
        return null;
    }

    /**
     * Climbs to the calling process when the process instance has a super execution, else to the
     * case when a plan item started it, else returns the process instance execution. Example: case
     * C starts process P1, whose call activity starts P2; from P2 the super execution leads to P1,
     * P1's callback id names a plan item of C, and C is returned. Query exceptions are logged at
     * debug and give null.
     */
    private VariableScope findBpmnRootScope(String processInstanceId) {
        if (processInstanceId == null || runtimeService == null) return null;
        try {
            Execution piExec = runtimeService.createExecutionQuery()
                    .executionId(processInstanceId).singleResult();
            if (piExec != null && piExec.getSuperExecutionId() != null) {
                Execution superExec = runtimeService.createExecutionQuery()
                        .executionId(piExec.getSuperExecutionId()).singleResult();
                if (superExec != null) return findBpmnRootScope(superExec.getProcessInstanceId());
            }
            ProcessInstance pi = runtimeService.createProcessInstanceQuery()
                    .processInstanceId(processInstanceId).singleResult();
            // Any non-null callback type is accepted and the callback id is looked up as a plan
            // item instance; no match falls back to the process instance.
            if (pi != null && pi.getCallbackType() != null && pi.getCallbackId() != null && cmmnRuntimeService != null) {
                PlanItemInstance planItem = cmmnRuntimeService.createPlanItemInstanceQuery()
                        .planItemInstanceId(pi.getCallbackId()).singleResult();
                if (planItem != null) return findCmmnRootScope(planItem.getCaseInstanceId());
            }
            return (ExecutionEntity) piExec;
        } catch (Exception e) {
            LOGGER.debug("{}.findBpmnRootScope: BPMN root scope climb failed: {}", this.getClass().getName(), e.getMessage());
            return null;
        }
    }

    /**
     * Moves to the parent case while one exists, then to the calling process when the case has an
     * execution callback, otherwise returns the case itself; the two finders recurse into each
     * other until neither link is found.
     */
    private VariableScope findCmmnRootScope(String caseInstanceId) {
        if (caseInstanceId == null || cmmnRuntimeService == null) return null;
        try {
            CaseInstance ci = cmmnRuntimeService.createCaseInstanceQuery()
                    .caseInstanceId(caseInstanceId).singleResult();
            if (ci == null) return null;
            if (ci.getParentId() != null) return findCmmnRootScope(ci.getParentId());
            if (ci.getCallbackType() != null && ci.getCallbackId() != null && runtimeService != null) {
                Execution callbackExec = runtimeService.createExecutionQuery()
                        .executionId(ci.getCallbackId()).singleResult();
                if (callbackExec != null) return findBpmnRootScope(callbackExec.getProcessInstanceId());
            }
            return (CaseInstanceEntity) ci;
        } catch (Exception e) {
            LOGGER.debug("{}.findCmmnRootScope: CMMN root scope climb failed: {}", this.getClass().getName(), e.getMessage());
            return null;
        }
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Nested variable resolution
    // ════════════════════════════════════════════════════════════════════════

    private static Object getNestedVariable(Object obj, String segment) {
        // Tries, in order, a numeric index on a List or array, a Map key, a JsonNode field or
        // index, then a getter, an is-getter and a declared field by reflection. An out-of-range
        // index gives null, while a non-numeric segment on a list falls through to the reflective
        // lookups.
        if (obj instanceof List<?> list) {
            try {
                int i = Integer.parseInt(segment);
                return (i >= 0 && i < list.size()) ? list.get(i) : null;
            } catch (NumberFormatException ignored) {}
        }
        if (obj instanceof Object[] arr) {
            try {
                int i = Integer.parseInt(segment);
                return (i >= 0 && i < arr.length) ? arr[i] : null;
            } catch (NumberFormatException ignored) {}
        }
        if (obj instanceof Map<?, ?> map) return map.get(segment);
        // Arrays need the numeric lookup because get(String) finds nothing on them. Text, boolean,
        // long, int and double leaves become Java values; other numbers, objects and arrays stay
        // nodes so later segments, and writes, can go into them.
        if (obj instanceof JsonNode jn) {
            JsonNode node = jn.get(segment);
            if (jn.isArray()) {
                try { node = jn.get(Integer.parseInt(segment)); } catch (NumberFormatException ignored) {}
            }
            if (node == null || node.isNull()) return null;
            if (node.isTextual()) return node.asText();
            if (node.isBoolean()) return node.asBoolean();
            if (node.isLong()) return node.asLong();
            if (node.isInt()) return node.asInt();
            if (node.isDouble()) return node.asDouble();
            return node;
        }
        // Fall back to getter, boolean getter, then field access
        String cap = Character.toUpperCase(segment.charAt(0)) + segment.substring(1);
        try { return obj.getClass().getMethod("get" + cap).invoke(obj); }
        catch (Exception ignored) {}
        try { return obj.getClass().getMethod("is" + cap).invoke(obj); }
        catch (Exception ignored) {}
        try {
            Field f = findField(obj.getClass(), segment);
            if (f != null) { f.setAccessible(true); return f.get(obj); }
        } catch (Exception ignored) {}
        LOGGER.warn("varUtils: cannot resolve '{}' on {}", segment, obj.getClass().getName());
        return null;
    }

    /**
     * Walks from the class up the superclass chain, stopping before Object, and returns the first
     * declared field of that name, of any visibility.
     */
    private static Field findField(Class<?> c, String name) {
        while (c != null && c != Object.class) {
            try { return c.getDeclaredField(name); } catch (NoSuchFieldException e) { c = c.getSuperclass(); }
        }
        return null;
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Snapshot persistence
    // ════════════════════════════════════════════════════════════════════════

    private Map<String, JsonNode> loadSnapshot(VariableScope scope, String path) {
        // Read with the same path syntax, so the snapshot can live in a nested or root variable. A
        // String is parsed as JSON, anything else is serialized first; values return as plain Java
        // numbers, strings, maps and lists and become nodes again, so numeric node types can
        // differ from those saved.
        Object raw = readVariableFromPath(scope, path);
        if (raw == null) return new HashMap<>();
        try {
            String json = raw instanceof String s ? s : MAPPER.writeValueAsString(raw);
            Map<String, Object> flat = MAPPER.readValue(json,
                    MAPPER.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));
            Map<String, JsonNode> result = new HashMap<>();
            flat.forEach((k, v) -> result.put(k, toJson(v)));
            return result;
        } catch (Exception e) {
            // An unreadable snapshot counts as empty, so this diff reports every non-null watched
            // value.
            LOGGER.warn("varUtils: could not load snapshot at '{}': {}", path, e.getMessage());
            return new HashMap<>();
        }
    }

    private void saveSnapshot(VariableScope scope, String path, Map<String, JsonNode> snapshot) {
        try {
            // The whole map is stored as one JSON string such as
            // {"orderStatus":"NEW","total":12.5}; a failed nested write inside writeVariableToPath
            // only logs a warning and does not reach this catch.
            writeVariableToPath(scope, path, MAPPER.writeValueAsString(snapshot));
        } catch (Exception e) {
            LOGGER.error("varUtils: could not save snapshot at '{}'", path, e);
        }
    }

    /**
     * Serves only as an equality test: it returns 0 for equal nodes and 1 otherwise, never a
     * negative order.
     */
    private static int compareNodes(JsonNode a, JsonNode b) {
        if (a.equals(b)) return 0;
        if (a.isNumber() && b.isNumber()) {
            // BigDecimal comparison ignores scale, so 2.5 and 2.50 are equal; a NaN or infinite
            // double that did not match by plain equality above cannot convert and counts as
            // different.
            try { return a.decimalValue().compareTo(b.decimalValue()) == 0 ? 0 : 1; }
            catch (NumberFormatException ignored) { return 1; }
        }
        return 1;
    }

    /**
     * A JsonNode is passed through as the same instance; other values go through valueToTree, so
     * POJOs, maps and java.time values become trees with ISO date text.
     */
    private static JsonNode toJson(Object value) {
        if (value == null) return MAPPER.nullNode();
        if (value instanceof JsonNode jn) return jn;
        return MAPPER.valueToTree(value);
    }
}
