/*
 * Spring test helper that drives the Flowable process and case engines from tests and checks what
 * they did. Its main path takes one spreadsheet row from the Excel argument providers and builds a
 * generated wrapper process whose single call activity starts the process under test. It then
 * fires that process's pending timers, matches the wrapper's historic variables against an
 * expected JSON fragment with isSubset, and checks the audit and mail counts. Other helpers find,
 * claim and complete user tasks, set the thread's test user in Spring Security and Flowable, read
 * runtime and historic payloads, and download an app export over REST. The public static TENANT_ID
 * is used by every deployment, start and authentication made here.
 */
package com.customer.work.model;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.customer.work.service.JsonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.audit.api.AuditService;
import com.jalvibex.audit.api.runtime.AuditInstance;
import com.jalvibex.core.spring.security.SecurityUtils;
import com.jalvibex.platform.service.task.CompleteFormRepresentation;
import com.jalvibex.platform.service.task.PlatformTaskService;

import jakarta.mail.Address;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.tuple.Pair;
import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.CallActivity;
import org.flowable.bpmn.model.EndEvent;
import org.flowable.bpmn.model.IOParameter;
import org.flowable.bpmn.model.SequenceFlow;
import org.flowable.bpmn.model.StartEvent;
import org.flowable.cmmn.api.runtime.CaseInstance;
import org.flowable.cmmn.engine.CmmnEngine;
import org.flowable.common.engine.api.identity.AuthenticationContext;
import org.flowable.common.engine.impl.identity.Authentication;
import org.flowable.engine.ManagementService;
import org.flowable.engine.ProcessEngine;
import org.flowable.engine.TaskService;
import org.flowable.engine.history.HistoricProcessInstance;
import org.flowable.engine.runtime.ProcessInstance;
import org.flowable.job.service.impl.persistence.entity.TimerJobEntity;
import org.flowable.spring.security.SpringSecurityAuthenticationContext;
import org.flowable.task.api.Task;
import org.flowable.variable.api.history.HistoricVariableInstance;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.platform.commons.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestClient;

/**
 * Registered as a Spring bean, so tests get it injected along with all the engine and platform
 * services passed to the constructor.
 */
@Component
public class FlowableModelTestUtils {

    protected final ProcessEngine processEngine;
    protected final CmmnEngine cmmnEngine;
    protected final TaskService taskService;
    protected final PlatformTaskService platformTaskService;
    protected final ManagementService managementService;
    protected final JsonUtils jsonUtils;
    protected final FlowableExcelMapper flowableExcelMapper;
    protected static final Logger logger = LoggerFactory.getLogger(FlowableModelTestUtils.class);
    /**
     * Holds the captured mail messages that getMailList reads.
     */
    protected final TestMailServer testMailServer;
    /**
     * Its query feeds getAuditTrail, which every audit check here uses without filters.
     */
    protected final AuditService auditService;

    /**
     * With null, deployments and instances are created without a tenant and no tenant authority is
     * granted. Because the field is public, static and mutable, one assignment applies to every
     * later call on any instance of this bean.
     */
    public static String TENANT_ID = null;

    // for testing root process
    public static String ROOT_PROCESS_ID = "ROOT_PROCESS_ID";
    /**
     * Together with ROOT_PROCESS_ID, these are the keys of the node returned by
     * createRootTestProcessInstance; the test process id is the one whose timers get fired.
     */
    public static String TEST_PROCESS_ID = "TEST_PROCESS_ID";

    public FlowableModelTestUtils(
            ProcessEngine processEngine,
            CmmnEngine cmmnEngine,
            TaskService taskService,
            PlatformTaskService platformTaskService,
            ManagementService managementService,
            JsonUtils jsonUtils,
            FlowableExcelMapper flowableExcelMapper,
            TestMailServer testMailServer,
            AuditService auditService) {
        this.processEngine = processEngine;
        this.cmmnEngine = cmmnEngine;
        this.taskService = taskService;
        this.platformTaskService = platformTaskService;
        this.managementService = managementService;
        this.jsonUtils = jsonUtils;
        this.flowableExcelMapper = flowableExcelMapper;
        this.testMailServer = testMailServer;
        this.auditService = auditService;
    }

    /**
     * Asserts only when map holds an Integer above zero under "audit", which is what
     * testObjExcelRow puts there when its row sets an audit count. A null map, a missing key, a
     * non-Integer value or zero skip the check without failing.
     */
    public void checkAndAndAssertAuditRecord(Map<String, Object> map, int auditNumber, String hint, String message, String category, String type) {
        if (map != null) {
            Object check = map.get("audit");
            if (check instanceof Integer) {
                if ((int) check > 0) {
                    assertAuditRecord(auditNumber, hint, message, category, type);
                }
            }
        }
    }

    protected void assertAuditRecord(int auditNumber, String hint, String message, String category, String type) {
        List<AuditInstance> auditTrail = getAuditTrail();

        int auditTrailSize = auditTrail.size();
        // auditNumber is one-based: a trail of 3 records accepts numbers up to 3, and number 3
        // reads index 2.
        assertThat(auditTrailSize).as(hint + ": invalid auditNumber " + auditTrailSize).isGreaterThanOrEqualTo(auditNumber);

        // With an empty trail, the assertion above already forces auditNumber to be zero or less,
        // so both cases stop here after only the size check.
        if (auditTrailSize == 0 || auditNumber == 0) {
            return;
        }

        AuditInstance auditInstance = auditTrail.get(auditNumber - 1);
        // Payload entries are compared with equals, so message and category must match exactly,
        // Java type included.
        assertThat(auditInstance.getPayload().get("message")).as(hint).isEqualTo(message);
        assertThat(auditInstance.getPayload().get("category")).as(hint).isEqualTo(category);
        assertThat(auditInstance.getType()).as(hint).isEqualTo(type);
    }

    /**
     * Same gate as the audit check, keyed on "email": testObjExcelRow stores the expected mail
     * count there, and the assertion runs only when that count is above zero.
     */
    public void checkAndAssertEmail(Map<String, Object> map, int emailNumber, String hint, String subject, String receivers) {
        if (map != null) {
            Object check = map.get("email");
            if (check instanceof Integer) {
                if ((int) check > 0) {
                    assertEmail(emailNumber, hint, subject, receivers);
                }
            }
        }
    }

    /**
     * Picks the emailNumber-th captured message (one-based) and checks that its subject ends with
     * the given text. It also checks that its recipients equal the comma- or whitespace-separated
     * receivers as a multiset. Example: "a@x, b@x" splits into [a@x, b@x]. A message to b@x and
     * a@x passes, while one to a@x twice fails on the second a@x because that expected entry is
     * already marked.
     */
    protected void assertEmail(int emailNumber, String hint, String subject, String receivers) {
        List<EmailDto> emails = getMailList();

        int emailListSize = emails.size();
        assertThat(emailListSize).as(hint + ": invalid email number " + emailListSize).isGreaterThanOrEqualTo(emailNumber);

        if (emailNumber == 0) {
            return;
        }

        EmailDto email = emails.get(emailNumber - 1);

        String emailSubject = email.getSubject();
        // endsWith allows any prefix in front of the expected subject text.
        assertThat(emailSubject).as(hint + ": invalid subject " + emailSubject).endsWith(subject);

        // Each expected receiver carries a used flag, so a duplicate address in the message cannot
        // match the same expected entry twice.
        List<Pair<String, Boolean>> receiverCheckList = new ArrayList<>();
        for (String receiver : receivers.split("[,\\s]+")) {
            receiverCheckList.add(Pair.of(receiver, false));
        }

        List<String> emailReceiverList = email.getReceiverList();

        // Equal sizes plus a distinct match for every actual receiver means every expected
        // receiver was matched exactly once.
        assertThat(emailReceiverList.size()).as(hint + ": invalid number of receivers " + emailReceiverList).isEqualTo(receiverCheckList.size());
        for (String emailReceiver : emailReceiverList) {
            for (int i = 0; i < receiverCheckList.size(); i++) {
                Pair<String, Boolean> checkReceiver = receiverCheckList.get(i);
                if (checkReceiver.getLeft().equals(emailReceiver) && !checkReceiver.getRight()) {
                    receiverCheckList.set(i, Pair.of(emailReceiver, true));
                    break;
                } else {
                    // Reaching the last expected entry without a match means this actual receiver
                    // is either not expected or its expected entries are all used up.
                    if (i == receiverCheckList.size() - 1) {
                        fail(hint + ": invalid email receiver " + emailReceiverList);
                    }
                }
            }
        }
    }

    /**
     * Reads the case's stored historic variables; if several share a name, the last one in the
     * query result wins.
     */
    public Map<String, Object> getHistoryCasePayload(String caseInstanceId) {
        List<HistoricVariableInstance> historicVariableInstanceList = cmmnEngine.getCmmnHistoryService()
                .createHistoricVariableInstanceQuery()
                .caseInstanceId(caseInstanceId)
                .list();
        return convertHistVariableListToMap(historicVariableInstanceList);
    }

    public Map<String, Object> getRuntimeCasePayload(String caseId) {
        return cmmnEngine.getCmmnRuntimeService().getVariables(caseId);
    }

    public CaseInstance startCaseInstance(String key, Map<String, Object> variables) {
        // Uses the shared TENANT_ID, so the instance is created under the same tenant as the
        // deployments made by this helper.
        return cmmnEngine.getCmmnRuntimeService().createCaseInstanceBuilder().caseDefinitionKey(key).tenantId(TENANT_ID).variables(variables).start();
    }

    /**
     * Also used by createRootTestProcessInstance to start the generated wrapper, under the same
     * tenant it was deployed with.
     */
    public ProcessInstance startProcessInstance(String key, Map<String, Object> variables) {
        return processEngine.getRuntimeService().createProcessInstanceBuilder().processDefinitionKey(key).tenantId(TENANT_ID).variables(variables).start();
    }

    public Task getOpenTask(String taskKey) {
        // The query is not limited to one process instance, and singleResult throws when more than
        // one open task has this key, so a test must keep at most one such task open.
        Task task = taskService.createTaskQuery().taskDefinitionKey(taskKey).singleResult();
        assertThat(task).as("No open task with key %s found", taskKey).isNotNull();
        return task;
    }

    public Task getOpenTaskByName(String taskName) {
        // Same rule as getOpenTask, but matched on the task name.
        Task task = taskService.createTaskQuery().taskName(taskName).singleResult();
        assertThat(task).as("No open task with name %s found", taskName).isNotNull();
        return task;
    }

    public void claimOpenTask(String taskKey, String userId) {
        // Authenticates first so the claim runs as userId in TENANT_ID; that authentication stays
        // on the thread until it is reset.
        setTestAuthenticatedUser(userId, TENANT_ID);
        taskService.claim(getOpenTask(taskKey).getId(), userId);
    }

    public List<AuditInstance> getAuditTrail() {
        // Unfiltered: returns every audit record the query sees, and that full list is what the
        // count and position checks compare against.
        return auditService.createAuditInstanceQuery().list();
    }

    /**
     * Turns each captured MimeMessage into an EmailDto holding its subject, its recipients as
     * strings, its content as text and the raw content object.
     */
    public List<EmailDto> getMailList() {
        return Arrays
                .stream(testMailServer.getMessages())
                .map(mimeMessage -> {
                    try {
                        return new EmailDto(
                                mimeMessage.getSubject(),
                                Arrays
                                        .stream(mimeMessage.getAllRecipients())
                                        .map(Address::toString)
                                        .collect(Collectors.toList()),
                                mimeMessage.getContent().toString(),
                                mimeMessage.getContent());
                    } catch (Exception e) {
                        // Wraps the mail API's checked exceptions so the conversion can run inside
                        // the stream lambda.
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());
    }

    /**
     * Checks that test is contained in root: objects by field, arrays by index, and value nodes by
     * their text, so the number 5 matches the string "5". Extra fields or trailing array elements
     * in root are ignored. The text "__N_A" as a field or element value demands absence. Example:
     * test {"a":1,"b":"__N_A"} passes for root {"a":"1","c":2} and fails for root
     * {"a":1,"b":null}, because the field b exists.
     */
    public boolean isSubset(JsonNode root, JsonNode test) {
        // A missing or JSON null expectation places no constraint on root.
        if (test == null || test.isNull()) {
            return true;
        }

        if (test.isValueNode()) {

            // The absence marker is only handled inside an object or array; as a bare value it
            // always fails.
            if (test.isTextual() && "__N_A".equals(test.asText())) {
                return false;
            }

            // A value is expected, but root has nothing at this position.
            if (root == null) {
                return false;
            }

            return root.isValueNode() && root.asText().equals(test.asText());
        }

        if (test.isArray()) {
            // Only the indexes present in test are checked. root.get returns null past the end of
            // root, so an expected value beyond that end fails, while a marker there passes.
            for (int i = 0; i < test.size(); i++) {
                JsonNode testElement = test.get(i);
                JsonNode rootElement = null;
                if (root != null) {
                    rootElement = root.get(i);
                }

                // For array elements, the marker accepts either no element at this index or a JSON
                // null.
                if (testElement.isTextual() && "__N_A".equals(testElement.asText())) {
                    if (rootElement != null && !rootElement.isNull()) {
                        return false;
                    }
                } else {
                    if (!isSubset(rootElement, testElement)) {
                        return false;
                    }
                }
            }
            return true;
        }

        if (test.isObject()) {
            Iterator<String> iterator = test.fieldNames();
            while (iterator.hasNext()) {
                String fieldName = iterator.next();
                JsonNode testValue = test.get(fieldName);
                JsonNode rootValue = null;
                if (root != null) {
                    rootValue = root.get(fieldName);
                }

                // For object fields the check is stricter: the field must not exist at all, even
                // with a null value.
                if (testValue.isTextual() && "__N_A".equals(testValue.asText())) {
                    if (root != null && root.has(fieldName)) {
                        return false;
                    }
                } else {
                    if (!isSubset(rootValue, testValue)) {
                        return false;
                    }
                }
            }
            return true;
        }

        // Only a missing node can get this far, and it matches nothing.
        return false;
    }

    /**
     * Supplies JUnit parameterized tests with one (path, row) argument pair per row of every
     * sheet, in workbook order, ready for testJsonExcelRow.
     */
    public Stream<Arguments> getJsonArgumentsFromExcel(String path) {
        ArrayList<Arguments> argumentList = new ArrayList<>();
        JsonNode book = flowableExcelMapper.excelBookResourceToJsonNode(path);
        for (JsonNode sheet : book) {
            for (JsonNode row : sheet) {
                argumentList.add(Arguments.of(path, row));
            }
        }
        return argumentList.stream();
    }

    /**
     * Object form of the same provider: each row must be a Map, because testObjExcelRow casts it
     * to one.
     */
    public Stream<Arguments> getObjArgumentsFromExcel(String path) {
        ArrayList<Arguments> argumentList = new ArrayList<>();
        ArrayList<ArrayList<Object>> book = flowableExcelMapper.excelBookResourceToObj(path);
        for (ArrayList<Object> sheet : book) {
            for (Object row : sheet) {
                argumentList.add(Arguments.of(path, row));
            }
        }
        return argumentList.stream();
    }

    // runs the tested process through a wrapper root_T <- call -> test process
    public ObjectNode testJsonExcelRow(String path, JsonNode row) {

        // Collects the wrapper's start variables. The row's root fields become top-level
        // variables, while in and out are kept whole under __IN and __OUT, which
        // createWrapperTestProcessModel turns into call activity mappings.
        ObjectNode vars = jsonUtils.getEmptyObjectNode();

        JsonNode rootParam = row.get("root");
        if (rootParam != null) {
            Iterator<Map.Entry<String, JsonNode>> rootVars = rootParam.fields();
            while (rootVars.hasNext()) {
                Map.Entry<String, JsonNode> rootVar = rootVars.next();
                String key = rootVar.getKey();
                JsonNode value = rootVar.getValue();
                vars.set(key, value);
            }
        }

        JsonNode inParam = row.get("in");
        if (inParam != null) {
            vars.set("__IN", inParam);
        }

        JsonNode outParam = row.get("out");
        if (outParam != null) {
            vars.set("__OUT", outParam);
        }

        // id names the process under test and must be present, since asText is called on it
        // without a check below; test holds the expected fragment of the wrapper's final
        // variables.
        JsonNode idParam = row.get("id");
        JsonNode test = row.get("test");

        int timerCount = 0;
        JsonNode timerNode = row.get("timer");
        if (timerNode != null) {
            // asInt gives 0 for non-numeric text, which fires no timers.
            timerCount = timerNode.asInt();
        }

        // Null, not zero, means the row sets no audit expectation and the check below is skipped;
        // an explicit 0 demands an empty trail.
        Integer auditRecordCount = null;
        JsonNode auditNode = row.get("audit");
        if (auditNode != null) {
            auditRecordCount = auditNode.asInt();
        }

        Integer emailCount = null;
        JsonNode emailNode = row.get("email");
        if (emailNode != null) {
            emailCount = emailNode.asInt();
        }

        logger.info("TestExcelRow file={} id={} rootParam={} inParam={} outParam={} timer={} test={} audit={} email={} ", path, idParam, rootParam, inParam, outParam, timerCount, test, auditRecordCount, emailCount);

        // Deploys and starts the wrapper; it returns the wrapper and test instance ids under the
        // two static keys.
        ObjectNode processIds = createRootTestProcessInstance(idParam.asText(), jsonUtils.convertJsonNodeToMap(vars));

        // Each pass fires exactly one pending timer of the test process, so timer 2 fires two
        // timers one after another. A pass finding no timer, or several, fails.
        for (int i = 0; i < timerCount; i++) {
            executeTimer(processIds.get(TEST_PROCESS_ID).asText());
        }

        ObjectNode result = jsonUtils.getEmptyObjectNode();

        // History is read so that the variables are available whether or not the wrapper has
        // already ended; the out mappings copy the test process's results into it.
        Map<String, Object> rootProcessPayload = getHistProcessPayload(processIds.get(ROOT_PROCESS_ID).asText());
        JsonNode root = jsonUtils.convertMapToJsonNode(rootProcessPayload);
        if (root != null) {
            // A row without test passes here, since isSubset accepts a null expectation.
            assertThat(isSubset(root, test)).withFailMessage(System.lineSeparator() + "test :" + test + System.lineSeparator() + "root :" + root).isTrue();
            result.set("root", root);
        }

        if (auditRecordCount != null) {
            List<AuditInstance> auditTrail = getAuditTrail();

            int auditTrailSize = auditTrail.size();
            // The count must be exact, and it covers the whole unfiltered trail, not just this
            // row's instances.
            assertThat(auditTrailSize).as("Invalid audit trail size: %s", auditTrailSize).isEqualTo(auditRecordCount);

            // singletonList wraps the list, so the resulting JSON is an array whose only element
            // is the trail array.
            result.set("auditTrail", jsonUtils.convertListToJsonNode(Collections.singletonList(auditTrail)));
        }

        if (emailCount != null) {
            List<EmailDto> emailList = getMailList();

            int emailListSize = emailList.size();
            assertThat(emailListSize).as("Invalid number of emails: %s", emailListSize).isEqualTo(emailCount);

            result.set("emails", jsonUtils.convertListToJsonNode(Collections.singletonList(emailList)));
        }

        return result;
    }

    public Map<String, Object> testObjExcelRow(String path, Map<String, Object> row) {
        // Map-based twin of testJsonExcelRow. Row values arrive as Java objects, so timer, audit
        // and email must be Integers, and root, in, out and test must be Maps, or the casts throw.
        // Its result reuses the keys audit and email, which checkAndAndAssertAuditRecord and
        // checkAndAssertEmail look for.
        Map<String, Object> vars = new LinkedHashMap<>();

        Map<String, Object> rootParam = (Map) row.get("root");
        if (rootParam != null) {
            for (Map.Entry<String, Object> entry : rootParam.entrySet()) {
                vars.put(entry.getKey(), entry.getValue());
            }
        }

        Map<String, Object> inParam = (Map) row.get("in");
        if (inParam != null) {
            vars.put("__IN", inParam);
        }

        Map<String, Object> outParam = (Map) row.get("out");
        if (outParam != null) {
            vars.put("__OUT", outParam);
        }

        String idParam = (String) row.get("id");
        Map<String, Object> test = (Map) row.get("test");

        int timerCount = 0;
        Object timerNode = row.get("timer");
        if (timerNode != null) {
            timerCount = (Integer) timerNode;
        }

        Integer auditRecordCount = null;
        Object auditNode = row.get("audit");
        if (auditNode != null) {
            auditRecordCount = (Integer) auditNode;
        }

        Integer emailCount = null;
        Object emailNode = row.get("email");
        if (emailNode != null) {
            emailCount = (Integer) emailNode;
        }

        logger.info("TestExcelRow file={} id={} rootParam={} inParam={} outParam={} timer={} test={} audit={} email={} ", path, idParam, rootParam, inParam, outParam, timerCount, test, auditRecordCount, emailCount);

        // Unlike the JSON variant, this Java map is handed to the engine directly as the start
        // variables.
        ObjectNode processIds = createRootTestProcessInstance(idParam, vars);

        for (int i = 0; i < timerCount; i++) {
            executeTimer(processIds.get(TEST_PROCESS_ID).asText());
        }

        Map<String, Object> result = new LinkedHashMap<>();

        Map<String, Object> rootProcessPayload = getHistProcessPayload(processIds.get(ROOT_PROCESS_ID).asText());
        JsonNode root = jsonUtils.convertMapToJsonNode(rootProcessPayload);
        if (root != null) {
            // The expected map is converted to JSON so the same isSubset rules apply as in the
            // JSON variant.
            assertThat(isSubset(root, jsonUtils.convertMapToJsonNode(test))).withFailMessage(System.lineSeparator() + "test :" + test + System.lineSeparator() + "root :" + root).isTrue();
            result.put("root", rootProcessPayload);
        }

        if (auditRecordCount != null) {
            List<AuditInstance> auditTrail = getAuditTrail();

            int auditTrailSize = auditTrail.size();
            assertThat(auditTrailSize).as("Invalid audit trail size: %s", auditTrailSize).isEqualTo(auditRecordCount);

            // Storing the count makes later checkAndAndAssertAuditRecord calls on this result
            // assert only when the count is above zero.
            result.put("audit", auditRecordCount);
        }

        if (emailCount != null) {
            List<EmailDto> emailList = getMailList();

            int emailListSize = emailList.size();
            assertThat(emailListSize).as("Invalid number of emails: %s", emailListSize).isEqualTo(emailCount);

            result.put("email", emailCount);
        }

        return result;
    }

    /**
     * Logs in to the modeling application at rootUrl, finds the app model whose key is
     * appModelKey, and saves its export, child references included, as appModelKey + ".zip" under
     * src/test/resources/test-auto-deploy-apps, replacing any earlier file. Every lookup ends in
     * findAny().get(), so a missing cookie or app key throws NoSuchElementException.
     */
    public void exportApp(String rootUrl, String appModelKey, String username, String password) {
        RestClient restClient = RestClient.
                builder().
                baseUrl(rootUrl).
                defaultHeaders(h ->
                        h.setBasicAuth(username, password)).
                build();

        // The form login sends back Set-Cookie headers. The remember-me and CSRF cookies taken
        // from them authenticate the later calls, alongside the default basic-auth header.
        ResponseEntity<JsonNode> responseEntity = restClient
                .post()
                .uri("/app/authentication?j_username={username}&j_password={password}&spring_security_remember_me=true&submit=Login", username, password)
                .retrieve()
                .toEntity(JsonNode.class);

        // Joining all Set-Cookie values with ';' and splitting again yields name=value pairs mixed
        // with cookie attributes; the two filters below each keep a part that contains the wanted
        // cookie name.
        String designCookieRaw = responseEntity
                .getHeaders()
                .get("Set-Cookie")
                .stream()
                .collect(Collectors.joining(";"));

        String flowableDesignRememberMeTokenValue = Arrays
                .stream(designCookieRaw.split(";"))
                .filter(part -> part.contains("FLOWABLE_DESIGN_REMEMBER_ME"))
                .findAny()
                .get();

        String tmp = Arrays
                .stream(designCookieRaw.split(";"))
                .filter(part -> part.contains("FLOWABLE_DESIGN_CSRF_TOKEN"))
                .findAny()
                .get();

        String csrfToken = tmp;

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set(HttpHeaders.COOKIE, flowableDesignRememberMeTokenValue + ";" + csrfToken);

        // Only the response's data array is used; path yields a missing node when data is absent,
        // and the ArrayNode cast then fails.
        ArrayNode apps = (ArrayNode) restClient
                .get()
                .uri("/app/models?filter=apps&modelType=3&sort=modifiedDesc")
                .headers(h -> h.addAll(httpHeaders))
                .retrieve()
                .body(JsonNode.class)
                .path("data");

        // Takes the id of an app whose key equals appModelKey; if several apps match, any one of
        // them may be chosen.
        String appModelId = StreamSupport
                .stream(apps.spliterator(), false)
                .filter(app -> app.path("key").asText().equals(appModelKey))
                .map(app -> app.path("id").asText())
                .findAny()
                .get();


        // The path is relative, so it resolves against the working directory the tests run in.
        File file = new File(Paths.get("src/test/resources/test-auto-deploy-apps", appModelKey + ".zip").toString());
        restClient
                .get()
                .uri("/app/app-definitions/" + appModelId + "/export-bar?includeChildReferences=true")
                .header(HttpHeaders.COOKIE, flowableDesignRememberMeTokenValue + ";" + csrfToken)
                .exchange((req, resp) -> { // streams the exported bar into the file
                    // Opening with append false truncates an existing file, and try-with-resources
                    // closes the stream even when the copy fails.
                    try (FileOutputStream outputStream = new FileOutputStream(file, false)) {
                        StreamUtils.copy(resp.getBody(), outputStream);
                    }
                    return file;
                });
    }

    public ObjectNode emptyNode() {
        return jsonUtils.getEmptyObjectNode();
    }

    public Map<String, Object> emptyMap() {
        return new LinkedHashMap<>();
    }

    /**
     * An empty path gives an empty node without reading a file; any other path is resolved under
     * src/test/resources, relative to the working directory.
     */
    public ObjectNode loadObjectNodeFromResources(String path) {
        if (path.isEmpty()) {
            return jsonUtils.getEmptyObjectNode();
        }
        return jsonUtils.loadObjectNodeFromFile(Paths.get("src", "test", "resources", path).toString());
    }

    public Map<String, Object> loadMapFromResources(String path) {
        return jsonUtils.convertJsonNodeToMap(loadObjectNodeFromResources(path));
    }

    /**
     * Fires the single pending timer of the given process instance right away, without waiting for
     * its due date.
     */
    public void executeTimer(String processId) {
        // singleResult throws when the instance has more than one timer job; the cast relies on
        // the engine returning its entity implementation.
        TimerJobEntity timerJobEntity = (TimerJobEntity) managementService
                .createTimerJobQuery()
                .processInstanceId(processId)
                .singleResult();

        assertThat(timerJobEntity).withFailMessage("No active timer").isNotNull();

        // Moving the timer turns it into a job that is due now; executeJob is then called with the
        // timer's id.
        managementService.moveTimerToExecutableJob(timerJobEntity.getId());
        managementService.executeJob(timerJobEntity.getId());
    }

    /**
     * Makes userId the current user for this thread. In Spring Security it is set as a
     * TestingAuthenticationToken, with a tenant authority when tenantId is not blank. In
     * Flowable's own authentication it is set only when Flowable does not already read the user
     * from Spring Security. A null userId clears both instead.
     */
    public void setTestAuthenticatedUser(String userId, String tenantId) {
        if (userId == null) {
            resetTestAuthenticatedUser();
        } else {
            List<GrantedAuthority> grantedAuthorities = new ArrayList<>();
            if (StringUtils.isNotBlank(tenantId)) {
                grantedAuthorities.add(SecurityUtils.createTenantAuthority(tenantId));
            }
            // The credentials are empty; the token's authorities carry the tenant and, in the
            // overload below, the group memberships.
            SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(userId, "", grantedAuthorities));

            AuthenticationContext authenticationContext = Authentication.getAuthenticationContext();
            if (!(authenticationContext instanceof SpringSecurityAuthenticationContext)) {
                Authentication.setAuthenticatedUserId(userId);
            }
        }
    }

    /**
     * Same as the two-argument form, plus one group authority per group key; an empty groupKeys
     * gives the same result as that form.
     */
    public void setTestAuthenticatedUser(String userId, String tenantId, String... groupKeys) {
        if (userId == null) {
            resetTestAuthenticatedUser();
        } else {
            List<GrantedAuthority> grantedAuthorities = new ArrayList<>();
            if (StringUtils.isNotBlank(tenantId)) {
                grantedAuthorities.add(SecurityUtils.createTenantAuthority(tenantId));
            }

            for (String groupKey : groupKeys) {
                grantedAuthorities.add(SecurityUtils.createGroupAuthority(groupKey));
            }
            SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(userId, "", grantedAuthorities));

            AuthenticationContext authenticationContext = Authentication.getAuthenticationContext();
            if (!(authenticationContext instanceof SpringSecurityAuthenticationContext)) {
                Authentication.setAuthenticatedUserId(userId);
            }
        }
    }

    /**
     * Clears the Spring Security authentication and, when Flowable keeps its own user id, that id
     * as well, so a user does not carry over to later work on the same thread.
     */
    public void resetTestAuthenticatedUser() {
        SecurityContextHolder.getContext().setAuthentication(null);

        AuthenticationContext authenticationContext = Authentication.getAuthenticationContext();
        if (!(authenticationContext instanceof SpringSecurityAuthenticationContext)) {
            Authentication.setAuthenticatedUserId(null);
        }
    }

    /**
     * Reads the task's current variables, lays them out flat, lets the given flat entries override
     * or add keys, and then rebuilds the nesting. A test can thus change a single nested value
     * without restating the rest of the form.
     */
    public void completeTaskWithFlatVars(String taskId, Map<String, Object> variables, String outcome) {
        Map<String, Object> taskVariables = platformTaskService.getTaskVariables(taskId);

        // merge the given flat variables into the flattened task variables, then restore nesting
        Map<String, Object> taskVariablesFlat = jsonUtils.flatten(taskVariables);
        taskVariablesFlat.putAll(variables);

        Map<String, Object> completionVars = jsonUtils.unflatten(taskVariablesFlat);

        completeTask(taskId, completionVars, outcome);
    }

    public void completeTask(String taskId, Map<String, Object> completionVariables, String outcome) {
        // Each variable becomes a form value, and outcome is passed through exactly as given, null
        // included.
        CompleteFormRepresentation form = new CompleteFormRepresentation();

        for (String key : completionVariables.keySet()) {
            form.setValues(key, completionVariables.get(key));
        }
        form.setOutcome(outcome);

        platformTaskService.completeTaskForm(taskId, form);
    }

    /**
     * Resolves the task by its definition key, so the single-open-task rule of getOpenTask
     * applies; vars is converted to a map and merged in as flat entries.
     */
    public void completeOpenTask(String taskKey, ObjectNode vars, String outcome) {
        Task task = getOpenTask(taskKey);
        Map<String, Object> flatVars = jsonUtils.convertJsonNodeToMap(vars);
        completeTaskWithFlatVars(task.getId(), flatVars, outcome);
    }

    /**
     * Reads stored variables, so it also works for ended instances; the Excel row checks rely on
     * this when reading the wrapper.
     */
    public Map<String, Object> getHistProcessPayload(String processInstanceId) {
        List<HistoricVariableInstance> historicVariableInstanceList = processEngine.getHistoryService()
                .createHistoricVariableInstanceQuery()
                .processInstanceId(processInstanceId)
                .list();

        return convertHistVariableListToMap(historicVariableInstanceList);
    }

    /**
     * Keyed by variable name only: if the query returns several variables with the same name, the
     * last one wins.
     */
    private HashMap<String, Object> convertHistVariableListToMap(List<HistoricVariableInstance> historicVariableInstanceList) {
        HashMap<String, Object> variableMap = new HashMap<>();
        for (HistoricVariableInstance historicVariableInstance : historicVariableInstanceList) {
            variableMap.put(historicVariableInstance.getVariableName(), historicVariableInstance.getValue());
        }
        return variableMap;
    }

    /**
     * Builds a wrapper process keyed testKey + "_T" around the process testKey, deploys it under
     * TENANT_ID and starts it with variables. Example: testKey "order" deploys
     * "order_T.bpmn20.xml", whose process "order_T" calls process "order". Each call makes a new
     * deployment, and starting by key picks the newest one.
     */
    public ObjectNode createRootTestProcessInstance(String testKey, Map<String, Object> variables) {

        String wrapperProcessKey = testKey + "_T";
        BpmnModel bpmnModel = createWrapperTestProcessModel(testKey, (ObjectNode) jsonUtils.convertMapToJsonNode(variables));
        processEngine.getProcessEngineConfiguration().getRepositoryService()
                .createDeployment()
                .addBpmnModel(wrapperProcessKey + ".bpmn20.xml", bpmnModel)
                .tenantId(TENANT_ID)
                .deploy();
        ProcessInstance rootProcessInstance = startProcessInstance(wrapperProcessKey, variables);

        // The test process is found through its link to the wrapper. If it ran to its end during
        // the start call, it is no longer in runtime and is looked up in history instead.
        ProcessInstance runtimeTestProcessInstance = processEngine.getRuntimeService().
                createProcessInstanceQuery().
                superProcessInstanceId(rootProcessInstance.getId()).
                singleResult();

        String testProcessId;
        if (runtimeTestProcessInstance != null) {
            testProcessId = runtimeTestProcessInstance.getId();
        } else {
            HistoricProcessInstance historicTestProcessInstance = processEngine.getHistoryService().
                    createHistoricProcessInstanceQuery().
                    superProcessInstanceId(rootProcessInstance.getId()).
                    singleResult();
            // Stays null when neither query finds a child process, and that null is what ends up
            // stored under TEST_PROCESS_ID.
            testProcessId = historicTestProcessInstance != null ? historicTestProcessInstance.getId() : null;
        }

        ObjectNode rootNode = jsonUtils.getEmptyObjectNode();
        rootNode.put(ROOT_PROCESS_ID, rootProcessInstance.getProcessInstanceId());
        rootNode.put(TEST_PROCESS_ID, testProcessId);
        return rootNode;
    }

    /**
     * Builds a start event, a call activity and an end event chained by two sequence flows.
     * Element ids are derived from testKey, and the call activity's id and called element both
     * equal testKey.
     */
    protected BpmnModel createWrapperTestProcessModel(String testKey, ObjectNode variables) {
        BpmnModel bpmnModel = new BpmnModel();
        org.flowable.bpmn.model.Process process = new org.flowable.bpmn.model.Process();
        process.setId(testKey + "_T");
        process.setName(testKey + "_T");

        StartEvent startEvent = new StartEvent();
        startEvent.setId(testKey + "_Start");
        startEvent.setName(testKey + "_Start");
        process.addFlowElement(startEvent);

        CallActivity callActivity = new CallActivity();
        callActivity.setId(testKey);
        callActivity.setCalledElement(testKey);

        // Each key k of an __IN object becomes an in mapping from the expression ${__IN.k} to the
        // child variable k. Example: __IN {"amount":5} gives the child a variable amount evaluated
        // from the wrapper's __IN.amount, which is 5. An __IN that is not an object adds no
        // mappings.
        JsonNode inNode = variables.get("__IN");
        if (inNode instanceof ObjectNode) {
            Map<String, Object> inMap = jsonUtils.convertObjectNodeToMap((ObjectNode) inNode);
            ArrayList<IOParameter> inParameters = new ArrayList<>();
            for (Map.Entry<String, Object> entry : inMap.entrySet()) {
                IOParameter ioParameter = new IOParameter();
                ioParameter.setSourceExpression("${__IN." + entry.getKey() + "}");
                ioParameter.setTarget(entry.getKey());
                inParameters.add(ioParameter);
            }
            callActivity.setInParameters(inParameters);
        }

        JsonNode outNode = variables.get("__OUT");
        if (outNode instanceof ObjectNode) {
            // __OUT maps child variable names to wrapper variable names. Example:
            // {"total":"result"} copies the child's total into the wrapper's result when the call
            // completes, where the test fragment can check it. The values are used as target
            // names, so they are expected to be strings.
            Map<String, String> outMap = (Map<String, String>) jsonUtils.convertJsonNodeToMap(variables).get("__OUT");
            ArrayList<IOParameter> outParameters = new ArrayList<>();

            for (Map.Entry<String, String> entry : outMap.entrySet()) {
                IOParameter ioParameter = new IOParameter();
                ioParameter.setSource(entry.getKey());
                ioParameter.setTarget(entry.getValue());
                outParameters.add(ioParameter);
            }
            callActivity.setOutParameters(outParameters);
        }

        process.addFlowElement(callActivity);

        EndEvent endEvent = new EndEvent();
        endEvent.setId(testKey + "_End");
        endEvent.setName(testKey + "_End");
        process.addFlowElement(endEvent);

        // The fixed flow ids cannot clash, because each wrapper process contains only these two
        // flows.
        SequenceFlow start = new SequenceFlow(testKey + "_Start", testKey);
        start.setId("Start_Sequence_Flow");
        process.addFlowElement(start);
        SequenceFlow end = new SequenceFlow(testKey, testKey + "_End");
        end.setId("End_Sequence_Flow");
        process.addFlowElement(end);

        bpmnModel.addProcess(process);
        return bpmnModel;
    }
}
