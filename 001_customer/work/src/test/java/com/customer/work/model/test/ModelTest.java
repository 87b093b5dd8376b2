/*
 * Model tests that start Flowable cases and processes, drive their tasks through
 * FlowableModelTestUtils and check runtime or history variables, mails and audit records. Test
 * data come from JSON resources, inline argument rows or rows of an Excel workbook. The providers
 * are instance methods, which FlowableModelTest's per-class lifecycle allows.
 */
package com.customer.work.model.test;

import static org.assertj.core.api.Assertions.assertThat;

import com.customer.work.model.EmailDto;
import com.customer.work.model.FlowableModelTest;
import com.customer.work.model.FlowableModelTestUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.validation.constraints.NotNull;

import org.flowable.cmmn.api.runtime.CaseInstance;
import org.flowable.engine.TaskService;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Unit tests using Flowable test extension and custom helper methods
 */
@FlowableModelTest
public class ModelTest {
	
	/**
	 * Helper used for starting instances, completing tasks, loading resources and reading payloads
	 * and mails.
	 */
	@Autowired
	protected FlowableModelTestUtils flowableModelTest;

	@Autowired
	protected TaskService taskService;

	//Utility for downloading application from Flowable Design
	@Test
	@Disabled
	public void exportApp() {
		// Disabled, so it only runs when enabled by hand; it needs a running design server
		// reachable at this address with these credentials.
		String designUrl = "http://localhost:8093";
		String appKey = "TST_APP";
		String username = "admin";
		String password = "test";
		flowableModelTest.exportApp(designUrl, appKey, username, password);
	}

	/* Please add unit tests and their tests data here !!! */

	//simple cmmn example
	@Test
	public void c001Test() {
		// The user is set before the case starts, so the start and the following task completions
		// happen as this user.
		flowableModelTest.setTestAuthenticatedUser("admin", null);
		CaseInstance caseInstance = flowableModelTest.startCaseInstance("TST_C001", Map.of());
		String caseInstanceId = caseInstance.getId();
		
		//T001
		flowableModelTest.completeOpenTask("TST_P001_T001",flowableModelTest.loadObjectNodeFromResources("model/test/C001/T001.json"),"COMPLETE");
		// The runtime payload is read while the case still runs; after T002 the test reads the
		// history payload instead.
		Map<String, Object> casePayload1 = flowableModelTest.getRuntimeCasePayload(caseInstanceId);
		assertThat(casePayload1.get("testText")).isEqualTo("my test text");

		//T002
		flowableModelTest.completeOpenTask("TST_C001_T002",flowableModelTest.emptyNode(),"COMPLETE");
		Map<String, Object> casePayload2 = flowableModelTest.getHistoryCasePayload(caseInstanceId);
		assertThat(casePayload2.get("testText")).isEqualTo("my test text");

	}

	@Test
	public void p005HappyPathTest() {

		//Create a simple process instance
		ObjectNode processIds = flowableModelTest.createRootTestProcessInstance("TST_P005",flowableModelTest.emptyMap());

		//Complete the first task
		flowableModelTest.claimOpenTask("TST_P005_T001","admin");
		// No outcome is passed here, unlike the other completeOpenTask calls; the form values come
		// from the JSON resource.
		flowableModelTest.completeOpenTask("TST_P005_T001",flowableModelTest.loadObjectNodeFromResources("model/test/P005/T001.json"),null);

		 //Validate process variable
		Map<String,Object> rootProcessPayload = flowableModelTest.getHistProcessPayload(processIds.get(FlowableModelTestUtils.ROOT_PROCESS_ID).asText());
		assertThat(rootProcessPayload.get("dataEntry")).isEqualTo("my root text");
	}

	@Test
	public void p006TrackVarsTest() {
		// emptyNode().arrayNode() only creates a fresh Jackson array, so "items" is stored as a
		// JSON variable and "total" as a Long.
		String processInstanceId = flowableModelTest.startProcessInstance("TST_P006",
				Map.of("total", 5L, "items", flowableModelTest.emptyNode().arrayNode().add("first"))).getId();
		// A second instance started on the same thread while the first one waits in its user task
		flowableModelTest.startProcessInstance("TST_P006", Map.of("total", 7L, "items", flowableModelTest.emptyNode().arrayNode().add("first")));
		// The query is limited to the first instance, so the second instance's open task is not
		// matched; singleResult would throw if this instance had more than one open task.
		taskService.complete(taskService.createTaskQuery().processInstanceId(processInstanceId).singleResult().getId(),
				Map.of("items", flowableModelTest.emptyNode().arrayNode().add("second")));

		Map<String,Object> testProcessPayload = flowableModelTest.getHistProcessPayload(processInstanceId);
		// The JSON array element is read on the first call, and an unchanged Long is no change on the second.
		assertThat(((JsonNode) testProcessPayload.get("firstDiff")).findValuesAsText("path")).containsExactly("total", "items.0");
		// containsExactly checks both count and order, so any extra change recorded in either diff
		// fails the test.
		assertThat(((JsonNode) testProcessPayload.get("secondDiff")).findValuesAsText("newValue")).containsExactly("second");
	}

	@NotNull
	private Stream<Arguments> p001TestData() {
		// One row with the initiator user and the JSON resource loaded as start variables.
		return Stream.of(
				Arguments.of(
					"admin"
					, "model/test/P001/initiator.json"
				)
		);
	}

	@ParameterizedTest
	@MethodSource("p001TestData")
	public void p001Test(
			String initiator,
			String initiatorPath) {

		//Create a simple process instance
		flowableModelTest.setTestAuthenticatedUser(initiator, null);
		ObjectNode processIds = flowableModelTest.createRootTestProcessInstance("TST_P001",flowableModelTest.loadMapFromResources(initiatorPath));
		
		flowableModelTest.completeOpenTask("TST_P001_T001",flowableModelTest.emptyNode(), "complete");
		
		 //Validate process variable
		Map<String,Object> rootProcessPayload = flowableModelTest.getHistProcessPayload(processIds.get(FlowableModelTestUtils.ROOT_PROCESS_ID).asText());
		// Map.get returns null for a missing key too, so this passes whether rootResult is unset
		// or set to null.
		assertThat(rootProcessPayload.get("rootResult")).isEqualTo(null);
	}

	@NotNull
	private Stream<Arguments> p002TestData() {
		// Each row holds a resource of start variables and the expected history values of "result"
		// and "out". isEqualTo uses equals, so types must match: the int row expects Integer 123,
		// and a Long 123 in the payload would fail. The date row compares plain strings.
		return Stream.of(
				Arguments.of(
					"model/test/P002/boolean1.json"
					, true
					, false
				)
				, Arguments.of(
					"model/test/P002/boolean2.json"
					, false
					, true
				)
				, Arguments.of(
					"model/test/P002/string1.json"
					, "hello root"
					, "hello"
				)
				, Arguments.of(
					"model/test/P002/string2.json"
					, "123"
					, "456"
				)
				, Arguments.of(
					"model/test/P002/string3.json"
					, "123.456,"
					, "456.789"
				)
				, Arguments.of(
					"model/test/P002/int.json", 
					123, 
					456
				)
				, Arguments.of(
					"model/test/P002/double.json", 
					123.456, 
					456.789
				)
				, Arguments.of(
					"model/test/P002/date.json"
					, "2025-11-12"
					, "2025-11-11"
				)
		);
	}

	@ParameterizedTest
	@MethodSource("p002TestData")
	public void p002Test(
			String testDataPath,
			Object result,
			Object out
	) {
		
		ObjectNode processIds = flowableModelTest.createRootTestProcessInstance("TST_P002",flowableModelTest.loadMapFromResources(testDataPath));
		
		Map<String,Object> rootProcessPayload = flowableModelTest.getHistProcessPayload(processIds.get(FlowableModelTestUtils.ROOT_PROCESS_ID).asText());
		List<EmailDto> mail = flowableModelTest.getMailList();
		// Every P002 row is expected to send no mail.
		assertThat(mail.size()).isEqualTo(0);
		assertThat(rootProcessPayload.get("result")).isEqualTo(result);
		assertThat(rootProcessPayload.get("out")).isEqualTo(out);
	}

	@ParameterizedTest
	@MethodSource("p002ExcelTestData")
	public void p002ExcelTest(
			String rowHeader,
			JsonNode data
	) {
		// Each Excel row arrives as a header and a JsonNode and is run and checked by the helper.
		flowableModelTest.testJsonExcelRow(rowHeader, data);
	}

	// if data structures is nested it can be easier to represent test cases in an Excel file in Json
	private Stream<Arguments> p002ExcelTestData() {
		// Both Excel providers read the same workbook, this one as JsonNode rows and
		// p002ExcelTestData2 as object maps.
		return flowableModelTest.getJsonArgumentsFromExcel("model/test/P002/p002Test.xlsx");
	}

	@ParameterizedTest
	@MethodSource("p002ExcelTestData2")
	public void p002ExcelTest2(
			String rowHeader,
			Map<String,Object> data
	) {
		// The helper returns a result map, which is then checked for one email and one audit
		// record with the given subject, text and user.
		Map<String,Object> result = flowableModelTest.testObjExcelRow(rowHeader, data);
		flowableModelTest.checkAndAssertEmail(result, 1, "Email", "Test", "test@jalvibex.com");
		flowableModelTest.checkAndAndAssertAuditRecord(result, 1, "Audit record", "TST_P002 Audit trail entry", "system", null);
	}

	// Parsing objects from Excel will be done hierarchically, i.e., values in #Object# columns are parsed properly but not values in #Object# columns in #Object# columns (etc.)
	private Stream<Arguments> p002ExcelTestData2() {
		return flowableModelTest.getObjArgumentsFromExcel("model/test/P002/p002Test.xlsx");
	}
	
}
