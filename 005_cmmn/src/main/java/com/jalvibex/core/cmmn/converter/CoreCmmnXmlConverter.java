/*
 * Registers the plan-fragment element converter and the custom stage and plan-fragment exporters
 * with Flowable's static registries, once, when the JVM first initializes this class.
 */
package com.jalvibex.core.cmmn.converter;

import org.flowable.cmmn.converter.CmmnXmlConverter;
import org.flowable.cmmn.converter.export.PlanItemDefinitionExport;

public class CoreCmmnXmlConverter extends CmmnXmlConverter {

    static {
        CmmnXmlConverter.addElementConverter(new PlanFragmentXmlConverter());

        PlanItemDefinitionExport.addPlanItemDefinitionExport(com.jalvibex.core.cmmn.converter.StageExport.getInstance());
        PlanItemDefinitionExport.addPlanItemDefinitionExport(PlanFragmentExport.getInstance());
    }
}
