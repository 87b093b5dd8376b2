/*
 * Collects the variables a design model uses by walking its JSON shape tree and passing each shape
 * to a palette-driven context. For BPMN and CMMN models, variables declared in the data contract's
 * dictionaries are added first. Then, when a palette model is found, shapes are visited
 * breadth-first from the root through a shared queue, which the context can shrink while the walk
 * runs. The inner context resolves each shape's stencil properties from the palette, and the
 * nested factory exposes parsed expression trees.
 */
package com.jalvibex.design.engine.impl.data.palette;

import com.fasterxml.jackson.databind.JsonNode;
import com.jalvibex.design.engine.DesignEngineConfiguration;
import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.api.data.ModelVariableInfo;
import com.jalvibex.design.engine.api.runtime.Model;
import com.jalvibex.design.engine.impl.data.ScopedVariableExtractor;
import com.jalvibex.design.engine.impl.util.PaletteUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.impl.de.odysseus.el.tree.ExpressionNode;
import org.flowable.common.engine.impl.de.odysseus.el.tree.Tree;
import org.flowable.common.engine.impl.el.FlowableExpressionFactory;
import org.flowable.common.engine.impl.service.CommonServiceImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PaletteBasedModelVariableExtractor extends CommonServiceImpl<DesignEngineConfiguration> implements ScopedVariableExtractor {
    
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * One factory per extractor instance, handed to every context it creates.
     */
    protected DesignExpressionFactory expressionFactory = new DesignExpressionFactory();
    
    public PaletteBasedModelVariableExtractor(DesignEngineConfiguration designEngineConfiguration) {
        super(designEngineConfiguration);
    }
    
    @Override
    public boolean canExtractVariables(Model model) {
        switch (model.getModelType()) {
            case bpmn:
            case cmmn:
            case form:
            case page:
            case decisionService:
                return true;
            default:
                return false;
        }
    }
    
    @Override
    public ModelVariableInfo extractVariables(Model model) {
        // The result is created up front, so a model without JSON or without a palette still
        // returns an info carrying its key, type and name.
        ModelVariableInfo variableInfo = new ModelVariableInfo(model.getKey(), model.getModelType(), model.getName());
        
        JsonNode modelNode = model.getModelJsonNode();
        if (modelNode == null) {
            return variableInfo;
        }
        
        if (ModelType.bpmn.matches(model) || ModelType.cmmn.matches(model)) {
            extractDataContractVariables(modelNode.path("dataContract"), variableInfo);
        }
        
        // Without a palette model no shape is visited, leaving only data contract variables.
        PaletteModel paletteModel = PaletteUtil.getPaletteModel(model, configuration);
        if (paletteModel != null) {
            // The queue starts with the whole model node, so the root is handed to the context
            // before any child shape.
            Queue<JsonNode> shapesToProcess = new LinkedList<>();
            shapesToProcess.add(modelNode);

            PaletteVariableExtractorContextImpl context = new PaletteVariableExtractorContextImpl(model, variableInfo, paletteModel, configuration,
                            expressionFactory, shapesToProcess);
            // Children are queued before their parent shape is handled, so an extractor running
            // for that shape can drop them with removeShapesFromProcessing; queued afterwards,
            // they would come back. For a root with childShapes [A, B], where A has [C], the order
            // is root, A, B, C.
            while (!shapesToProcess.isEmpty()) {
                JsonNode shape = shapesToProcess.poll();
                JsonNode childShapes = shape.path("childShapes");
                if (childShapes.isArray()) {
                    Iterator<JsonNode> childShapeItr = childShapes.iterator();
                    while (childShapeItr.hasNext()) {
                        shapesToProcess.add(childShapeItr.next());
                    }
                }
                
                context.extractVariables(shape);
            }
        }
        
        return variableInfo;
    }
    
    protected void extractDataContractVariables(JsonNode dataContractNode, ModelVariableInfo variableInfo) {
        // Iterating a missing node yields nothing, so a model without a data contract or
        // dictionaries adds no variables here.
        Iterator<JsonNode> dataDictionaryModelsItr = dataContractNode.path("dataDictionaryModels").iterator();
        while (dataDictionaryModelsItr.hasNext()) {
            JsonNode dataDictionaryModel = dataDictionaryModelsItr.next();
            String dictionaryModelKey = dataDictionaryModel.path("key").asText(null);
            // Dictionary entries without a key are skipped, as are variables that lack a name or a
            // type.
            if (StringUtils.isEmpty(dictionaryModelKey)) {
                continue;
            }
            
            Iterator<JsonNode> variablesItr = dataDictionaryModel.path("variables").iterator();
            while (variablesItr.hasNext()) {
                JsonNode variableJson = variablesItr.next();
                String name = variableJson.path("name").asText(null);
                String type = variableJson.path("type").asText(null);
                if (StringUtils.isEmpty(name) || StringUtils.isEmpty(type)) {
                    continue;
                }

                // Each variable is scoped to its dictionary: the element records the dictionary
                // key with kind "dataContractDataDictionaryVariable", and the scope type is the
                // data dictionary model type name.
                ModelVariableInfo.Element element = new ModelVariableInfo.Element(name, dictionaryModelKey, "dataContractDataDictionaryVariable");
                ModelVariableInfo.Variable variable = new ModelVariableInfo.Variable(name, element);
                variable.setType(type);
                variable.setScopeKey(dictionaryModelKey);
                variable.setScopeType(ModelType.dataDictionary.name());
                variableInfo.addVariable(variable);
            }
        }
    }
    
    /**
     * Context tied to one model walk; it shares the walk's queue, so extractors can take shapes
     * out before they are visited.
     */
    public class PaletteVariableExtractorContextImpl extends BasePaletteVariableExtractorContext {
        
        protected final Queue<JsonNode> shapesToProcess;
        
        public PaletteVariableExtractorContextImpl(Model model, ModelVariableInfo variableInfo, PaletteModel paletteModel,
                        DesignEngineConfiguration designEngineConfiguration, DesignExpressionFactory expressionFactory,
                        Queue<JsonNode> shapesToProcess) {
            
            super(model, variableInfo, paletteModel, designEngineConfiguration, expressionFactory);
            this.shapesToProcess = shapesToProcess;
        }
        
        @Override
        public Map<String, Property> getShapeStencilProperties(JsonNode shape) {
            String stencilId = CommonJsonUtil.determineStencilId(shape);
            Stencil stencil = paletteModel.getStencil(stencilId);
            if (stencil != null) {
                return paletteModel.getStencilProperties(stencil);
            }

            String superStencilId = CommonJsonUtil.getSuperStencilId(shape);
            if (StringUtils.isNotEmpty(superStencilId)) {
                stencil = paletteModel.getStencil(superStencilId);
                if (stencil != null) {
                    return paletteModel.getStencilProperties(stencil);
                }
            }

            logger.debug("There is no stencil in the palette model for id ''{}'' and super stencil id ''{}''",
                            stencilId, superStencilId);

            return Collections.emptyMap();
        }
        
        @Override
        public void removeShapesFromProcessing(Collection<JsonNode> shapes) {
            // Removes every queued entry equal to one of the given nodes; shapes already polled
            // are not affected.
            shapesToProcess.removeAll(shapes);
        }
        
    }
    
    /**
     * Gives access to the inherited tree store, so callers get the parsed root node of an
     * expression rather than an evaluable expression.
     */
    public static class DesignExpressionFactory extends FlowableExpressionFactory {
        
        public ExpressionNode createTree(String expression) {
            Tree tree = store.get(expression);
            return tree.getRoot();
        }
    }

}
