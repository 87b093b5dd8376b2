/*
 * Turns a Jackson JsonNode into the FreeMarker model that matches its kind. Text becomes a string,
 * numbers and booleans become their bean models, arrays become sequences, objects become key-based
 * bean models, and JSON null or missing nodes become no value. Array elements and object fields
 * are wrapped only when accessed, through the same wrapper. When that wrapper is
 * FlowableObjectWrapper, nested nodes come back through this factory.
 */
package com.jalvibex.design.engine.impl.runtime.freemarker;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import freemarker.ext.beans.BeanModel;
import freemarker.ext.beans.BeansWrapper;
import freemarker.ext.beans.BooleanModel;
import freemarker.ext.beans.IteratorModel;
import freemarker.ext.beans.NumberModel;
import freemarker.ext.util.ModelFactory;
import freemarker.template.ObjectWrapper;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateSequenceModel;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class JsonNodeModelFactory implements ModelFactory {
    /**
     * Holds no state, so one shared instance serves every wrapper.
     */
    public static final ModelFactory INSTANCE = new JsonNodeModelFactory();

    @Override
    public TemplateModel create(Object object, ObjectWrapper objectWrapper) {
        JsonNode jsonNode = (JsonNode) object;
        if (jsonNode.isTextual()) {
            return new SimpleScalar(jsonNode.asText());

        } else if (jsonNode.isNumber()) {
            return new NumberModel(jsonNode.numberValue(), (BeansWrapper) objectWrapper);

        } else if (jsonNode.isBoolean()) {
            return jsonNode.asBoolean() ? BooleanModel.TRUE : BooleanModel.FALSE;

        } else if (jsonNode.isArray()) {
            return new ArrayNodeModel((ArrayNode) jsonNode, (BeansWrapper) objectWrapper);

        } else if (jsonNode.isObject()) {
            return new ObjectNodeModel((ObjectNode) jsonNode, (BeansWrapper) objectWrapper);

        } else if (jsonNode.isNull() || jsonNode.isMissingNode()) {
            return null;

        } else {
            return new SimpleScalar(jsonNode.asText());
        }
    }

    /**
     * Exposes an ArrayNode both as a list to iterate and as an indexed sequence, while it remains
     * a bean model.
     */
    public static class ArrayNodeModel extends BeanModel implements TemplateCollectionModel, TemplateSequenceModel {
        public ArrayNodeModel(ArrayNode object, BeansWrapper wrapper) {
            super(object, wrapper);
        }

        @Override
        public TemplateModelIterator iterator() throws TemplateModelException {
            return new IteratorModel(((ArrayNode) object).iterator(), wrapper);
        }

        @Override
        public TemplateModel get(int i) throws TemplateModelException {
            // ArrayNode.get gives null for an index outside 0..size-1, and that null is passed to
            // wrap as is.
            return wrap(((ArrayNode) object).get(i));
        }

        @Override
        public int size() {
            return ((ArrayNode) object).size();
        }

        @Override
        public boolean isEmpty() {
            return ((ArrayNode) object).isEmpty();
        }
    }

    /**
     * Exposes an ObjectNode's field names as keys, alongside the bean members that BeanModel
     * already offers.
     */
    public static class ObjectNodeModel extends BeanModel {
        public ObjectNodeModel(ObjectNode object, BeansWrapper wrapper) {
            super(object, wrapper);
        }

        @Override
        protected TemplateModel invokeGenericGet(Map classInfo, Class<?> clazz, String key) throws TemplateModelException {
            return wrap(((ObjectNode) object).get(key));
        }

        @Override
        public boolean isEmpty() {
            return ((ObjectNode) object).isEmpty();
        }

        @Override
        public int size() {
            // Counts the merged key set. For {"a":1} the size is the number of bean member names
            // plus one, and a field that shares a member's name is counted once.
            return keySet().size();
        }

        @Override
        protected Set keySet() {
            Set keySet = super.keySet();

            Iterator<String> fields = ((ObjectNode) object).fieldNames();
            while (fields.hasNext()) {
                keySet.add(fields.next());
            }

            return keySet;
        }
    }

}
