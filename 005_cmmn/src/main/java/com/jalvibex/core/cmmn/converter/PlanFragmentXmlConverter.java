package com.jalvibex.core.cmmn.converter;

import com.jalvibex.core.cmmn.model.ExpandedPlanFragment;

import javax.xml.stream.XMLStreamReader;

import org.flowable.cmmn.converter.CmmnXmlConstants;
import org.flowable.cmmn.converter.ConversionHelper;
import org.flowable.cmmn.converter.StageXmlConverter;
import org.flowable.cmmn.model.CmmnElement;

/**
 * Reads a "planFragment" element as an ExpandedPlanFragment. It is opened like a stage, so its plan
 * items find the definitions and sentries that StageExport lifted into the enclosing stage.
 */
public class PlanFragmentXmlConverter extends StageXmlConverter {

    @Override
    public String getXMLElementName() {
        return CmmnXmlConstants.ELEMENT_PLAN_FRAGMENT;
    }

    @Override
    protected CmmnElement convert(XMLStreamReader xtr, ConversionHelper conversionHelper) {
        ExpandedPlanFragment planFragment = new ExpandedPlanFragment();
        planFragment.setName(xtr.getAttributeValue(null, CmmnXmlConstants.ATTRIBUTE_NAME));
        planFragment.setCase(conversionHelper.getCurrentCase());
        planFragment.setParent(conversionHelper.getCurrentPlanFragment());
        conversionHelper.setCurrentStage(planFragment);
        conversionHelper.addStage(planFragment);
        return planFragment;
    }
}
