/*
 * Converts CMMN milestones between the editor's JSON and the model in both directions, registered
 * under the "Milestone" stencil id and the Milestone model class. Four settings carry over:
 * display order, visibility in the stage overview, the milestone variable and the business status.
 * Visibility and the variable each have a plain design form and a "-run" text form; export picks
 * the form so that import restores the same model value.
 */
package com.jalvibex.cmmn.editor.json.converter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.JsonConversionContext;
import com.jalvibex.json.common.service.ModelConversionContext;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.CaseElement;
import org.flowable.cmmn.model.CmmnModel;
import org.flowable.cmmn.model.Milestone;
import org.flowable.cmmn.model.PlanItem;

public class MilestoneJsonConverter extends BaseCmmnJsonConverter {

    protected static final Set<String> MILESTONE_KNOWN_DESIGN_PROPERTIES = new HashSet<>();

    static {
        MILESTONE_KNOWN_DESIGN_PROPERTIES.add("milestonebusinessstatus");
    }

    /**
     * Fills both lookup maps at once: the stencil id for import and the model class for export.
     */
    public static void fillTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap,
            Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {

        fillJsonTypes(convertersToBpmnMap);
        fillCmmnTypes(convertersToJsonMap);
     }

    public static void fillJsonTypes(Map<String, Class<? extends BaseCmmnJsonConverter>> convertersToBpmnMap) {
        convertersToBpmnMap.put("Milestone", MilestoneJsonConverter.class);
    }

    public static void fillCmmnTypes(Map<Class<? extends BaseElement>, Class<? extends BaseCmmnJsonConverter>> convertersToJsonMap) {
        convertersToJsonMap.put(Milestone.class, MilestoneJsonConverter.class);
    }

    @Override
    protected String getStencilId(BaseElement baseElement) {
        return "Milestone";
    }

    @Override
    protected CaseElement convertJsonToElement(JsonNode elementNode, JsonNode modelNode, ActivityProcessor processor,
            BaseElement parentElement, Map<String, JsonNode> shapeMap, CmmnModel cmmnModel, CmmnJsonConverter.CmmnModelIdHelper cmmnModelIdHelper,
            ModelConversionContext context) {
        Milestone milestone = new Milestone();
        
        String displayOrder = CommonJsonUtil.getPropertyValueAsString("visualizationorder", elementNode);
        // isCreatable also accepts values such as "2.0" that Integer.valueOf rejects; the catch
        // below then leaves the order unset instead of failing the import.
        if (StringUtils.isNotEmpty(displayOrder) && NumberUtils.isCreatable(displayOrder)) {
            try {
                milestone.setDisplayOrder(Integer.valueOf(displayOrder));
            } catch (NumberFormatException e) {
                // Not a whole number, so the display order stays unset.
            }
        }
        
        // The plain "statevisible" value wins; the "-run" text is read only when it is empty, and
        // the result is set even if both are empty.
        String stateVisible = CommonJsonUtil.getPropertyValueAsString("statevisible", elementNode);
        if (StringUtils.isEmpty(stateVisible)) {
            stateVisible = CommonJsonUtil.getPropertyValueAsString("statevisible-run", elementNode);
        }
        milestone.setIncludeInStageOverview(stateVisible);
        
        // An explicit run-time value takes precedence; otherwise a true "milestonevariable" flag
        // names the variable after the element, e.g. name "Approved" gives variable "Approved".
        String runtimeMilestoneVariable = CommonJsonUtil.getRuntimePropertyValueAsString("milestonevariable", elementNode);
        if (StringUtils.isNotEmpty(runtimeMilestoneVariable)) {
            milestone.setMilestoneVariable(runtimeMilestoneVariable);
        } else if (CommonJsonUtil.getPropertyValueAsBoolean("milestonevariable", elementNode)) {
            String milestoneName = CommonJsonUtil.getPropertyValueAsString("name", elementNode);
            milestone.setMilestoneVariable(milestoneName);
        }
        
        String businessStatus = CommonJsonUtil.getPropertyValueAsString("milestonebusinessstatus", elementNode);
        // An empty business status leaves the model value untouched.
        if (!StringUtils.isEmpty(businessStatus)) {
            milestone.setBusinessStatus(businessStatus);
        }
        
        return milestone;
    }

    @Override
    protected void convertElementToJson(ObjectNode elementNode, ObjectNode propertiesNode, ActivityProcessor processor, BaseElement baseElement, CmmnModel cmmnModel, JsonConversionContext context) {
        // The element must be a PlanItem whose definition is a Milestone; other types fail here
        // with a ClassCastException.
        PlanItem planItem = (PlanItem) baseElement;
        Milestone milestone = (Milestone) planItem.getPlanItemDefinition();
        
        // The order is written only when set, so an unset order leaves no "visualizationorder"
        // key.
        if (milestone.getDisplayOrder() != null) {
            propertiesNode.put("visualizationorder", milestone.getDisplayOrder());
        }
        
        if (StringUtils.isNotEmpty(milestone.getIncludeInStageOverview())) {
            // Only "true" or "false" (any case) become a JSON boolean under "statevisible";
            // anything else, such as an expression like "${x}", goes as text under
            // "statevisible-run", which import reads when "statevisible" is empty.
            if (!"true".equalsIgnoreCase(milestone.getIncludeInStageOverview()) && !"false".equalsIgnoreCase(milestone.getIncludeInStageOverview())) {
                propertiesNode.put("statevisible-run", milestone.getIncludeInStageOverview());
            } else {
                propertiesNode.put("statevisible", Boolean.valueOf(milestone.getIncludeInStageOverview()));
            }
        }
        
        if (StringUtils.isNotEmpty(milestone.getMilestoneVariable())) {
            // The plan item's name is preferred over the definition's. A variable equal to that
            // name is exported as the flag true, which import rebuilds from "name": name "Done"
            // with variable "Done" gives true, while variable "doneFlag" gives
            // "milestonevariable-run" = "doneFlag".
            String milestoneName = planItem.getName() != null ? planItem.getName() : milestone.getName();
            if (Objects.equals(milestoneName, milestone.getMilestoneVariable())) {
                propertiesNode.put("milestonevariable", true);
            } else {
                propertiesNode.put("milestonevariable-run", milestone.getMilestoneVariable());
            }
        }
        
        if (StringUtils.isNotEmpty(milestone.getBusinessStatus())) {
            propertiesNode.put("milestonebusinessstatus", milestone.getBusinessStatus());
        }
        
        // The outgoing connectors are looked up in the whole model by the plan item id.
        elementNode.set("outgoing", getOutgoingConnectors(planItem.getId(), cmmnModel));
    }
    
    @Override
    protected boolean isHandledDesignProperty(String propertyName) {
        // A name counts as handled if either the parent or the milestone set accepts it.
        return super.isHandledDesignProperty(propertyName) || MILESTONE_KNOWN_DESIGN_PROPERTIES.contains(propertyName);
    }

}
