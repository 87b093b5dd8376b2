/*
 * Runs the platform validator sets against models built in memory and checks the problem codes
 * they report. The BPMN test adds the platform set to Flowable's default process validator, whose
 * service task check is replaced by FlowablePlatformServiceTaskValidator. It flattens each error
 * to "activityId problem", so one string names both the task and the failure. The CMMN test does
 * the same with a CaseValidatorImpl holding only the CMMN platform set, keyed by item id. Shared
 * helpers build a delegate-expression service task and a flowable-namespaced extension element
 * with string attributes.
 */
package com.jalvibex.validation;

import static org.assertj.core.api.Assertions.assertThat;

import com.jalvibex.validation.bpmn.FlowablePlatformValidatorSetFactory;
import com.jalvibex.validation.bpmn.impl.FlowablePlatformServiceTaskValidator;

import java.util.List;
import java.util.Map;

import org.flowable.bpmn.model.BpmnModel;
import org.flowable.bpmn.model.ExtensionAttribute;
import org.flowable.bpmn.model.ExtensionElement;
import org.flowable.bpmn.model.Process;
import org.flowable.bpmn.model.ServiceTask;
import org.flowable.cmmn.model.Case;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.Stage;
import org.flowable.cmmn.validation.CaseValidatorImpl;
import org.flowable.validation.ProcessValidator;
import org.flowable.validation.ProcessValidatorFactory;
import org.junit.jupiter.api.Test;

class PlatformValidatorSetTest {

    @Test
    void bpmnServiceTasksAreCheckedByDelegateExpressionAndType() {
        Process process = new Process();
        process.setId("process");
        // No variableMapping and no initVariableMap field, so the no-mappings error is expected
        // for this task.
        process.addFlowElement(bpmnServiceTask("noMappings", "${initVariablesService}", null));
        ServiceTask faultyMapping = bpmnServiceTask("faultyMapping", "${initVariablesService}", null);
        // Two faults at once: money is not a known value type, and both value and valueExpression
        // are set; a name is given, so the target-or-name check passes.
        faultyMapping.addExtensionElement(extension("variableMapping", Map.of("name", "amount", "valueType", "money", "value", "1", "valueExpression", "${x}")));
        process.addFlowElement(faultyMapping);
        ServiceTask goodMapping = bpmnServiceTask("goodMapping", "${initVariablesService}", null);
        // integer is a known type and only value is set, so no init-variables error may name this
        // task.
        goodMapping.addExtensionElement(extension("variableMapping", Map.of("name", "amount", "valueType", "integer", "value", "1")));
        process.addFlowElement(goodMapping);
        // create-document is a listed platform type, so the replaced service task check must skip
        // the unknown-type report here.
        process.addFlowElement(bpmnServiceTask("platformType", "${createDocumentService}", "create-document"));
        // An unlisted type falls through to the default check, which reports
        // flowable-servicetask-invalid-type.
        process.addFlowElement(bpmnServiceTask("unknownType", "${someService}", "no-such-type"));
        BpmnModel model = new BpmnModel();
        model.addProcess(process);

        ProcessValidatorFactory factory = new ProcessValidatorFactory();
        // Set before createDefaultProcessValidator is called, so the default sets are built with
        // it in place of the stock service task check.
        factory.setCustomServiceTaskValidator(new FlowablePlatformServiceTaskValidator());
        ProcessValidator validator = factory.createDefaultProcessValidator();
        // Adding to the validator's own list of sets makes validate run the platform set as well.
        validator.getValidatorSets().add(new FlowablePlatformValidatorSetFactory().createFlowablePlatformValidatorSet());
        List<String> errors = validator.validate(model).stream().map(error -> error.getActivityId() + " " + error.getProblem()).toList();

        // contains only requires these entries; other errors in the list do not fail the test.
        assertThat(errors).contains("noMappings init-variables-no-variable-mappings", "faultyMapping init-variables-unknown-value-type",
                "faultyMapping init-variables-variable-value-and-value-expression", "unknownType flowable-servicetask-invalid-type");
        // Filtering by prefix fails on any init-variables problem for the good task, whatever its
        // code.
        assertThat(errors).filteredOn(error -> error.startsWith("goodMapping init-variables")).isEmpty();
        assertThat(errors).doesNotContain("platformType flowable-servicetask-invalid-type");
    }

    @Test
    void cmmnServiceTaskIsCheckedByDelegateExpression() {
        org.flowable.cmmn.model.ServiceTask serviceTask = new org.flowable.cmmn.model.ServiceTask();
        serviceTask.setId("sequence");
        serviceTask.setImplementationType("delegateExpression");
        serviceTask.setImplementation("${generateSequenceServiceTask}");
        Stage planModel = new Stage();
        planModel.setId("planModel");
        planModel.setPlanModel(true);
        planModel.addPlanItemDefinition(serviceTask);
        Case caze = new Case();
        caze.setId("case");
        caze.setPlanModel(planModel);
        CmmnModel model = new CmmnModel();
        model.addCase(caze);

        CaseValidatorImpl validator = new CaseValidatorImpl();
        validator.addValidatorSet(new com.jalvibex.validation.cmmn.FlowablePlatformValidatorSetFactory().createFlowablePlatformValidatorSet());

        // The task never gets a definition key, which is the problem the CMMN platform set must
        // report.
        assertThat(validator.validate(model)).extracting(entry -> entry.getItemId() + " " + entry.getProblem())
                .contains("sequence generate-sequence-no-definition-key");
    }

    /**
     * type may be null, as for the init-variables tasks, which are then matched only by delegate
     * expression.
     */
    private static ServiceTask bpmnServiceTask(String id, String delegateExpression, String type) {
        ServiceTask serviceTask = new ServiceTask();
        serviceTask.setId(id);
        serviceTask.setImplementationType("delegateExpression");
        serviceTask.setImplementation(delegateExpression);
        serviceTask.setType(type);
        return serviceTask;
    }

    private static ExtensionElement extension(String name, Map<String, String> attributes) {
        ExtensionElement element = new ExtensionElement();
        element.setName(name);
        element.setNamespace("http://flowable.org/bpmn");
        element.setNamespacePrefix("flowable");
        // Map.of has no fixed iteration order, so attributes are added in an unspecified order;
        // the validator looks them up by name, so order does not matter.
        attributes.forEach((key, value) -> {
            // Created without a namespace, so the validator's getAttributeValue(null, ...) lookups
            // find it.
            ExtensionAttribute attribute = new ExtensionAttribute(key);
            attribute.setValue(value);
            element.addAttribute(attribute);
        });
        return element;
    }
}
