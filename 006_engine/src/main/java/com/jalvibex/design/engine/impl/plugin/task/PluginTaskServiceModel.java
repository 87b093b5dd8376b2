/*
 * Carries the contents of a "service" task resource: display data, the keys of the referenced
 * service model and its operation, and the model types it is offered to. It also holds general
 * stencil properties and the service parameters grouped by parameter type. Each nested type
 * matches a nested JSON object, and each field is exposed only through a getter.
 */
package com.jalvibex.design.engine.impl.plugin.task;

import com.jalvibex.design.engine.api.ModelType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A plugin task that calls an operation of a service model. It becomes a stencil extending the
 * service registry task, exposed to the listed model types.
 */
public class PluginTaskServiceModel extends PluginTaskModel {

    /**
     * The general stencil properties a service task may set, in the order they are added.
     */
    public static final List<String> KNOWN_GENERAL_PROPERTIES = List.of("outputvariablename", "storeoutputvariableastransient");

    protected String name;
    protected String description;
    protected String icon;
    protected String referenceKey;
    protected String operationKey;
    protected Collection<ModelType> exposedToModelTypes;
    /**
     * Keyed by general property name; KNOWN_GENERAL_PROPERTIES lists the names a service task may
     * set.
     */
    protected Map<String, GeneralProperty> properties;
    /**
     * One entry per parameter type, so a task has at most three groups (input, output, error). A
     * type with no key has no parameters.
     */
    protected Map<ParameterType, ServiceParameter> serviceParameters;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getReferenceKey() {
        return referenceKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public Collection<ModelType> getExposedToModelTypes() {
        return exposedToModelTypes;
    }

    public Map<String, GeneralProperty> getProperties() {
        return properties;
    }

    public Map<ParameterType, ServiceParameter> getServiceParameters() {
        return serviceParameters;
    }

    /**
     * The constants are lowercase so they match the JSON map keys as written; Jackson turns enum
     * map keys into constants by name.
     */
    public enum ParameterType {
        input, output, error
    }

    /**
     * Whether the parameters of one type become one property with complex items or one property
     * each.
     */
    public enum PropertiesType {
        /**
         * single puts all parameters of one type into one property with complex items; multi gives
         * each its own property.
         */
        single, multi
    }

    public static class GeneralProperty {

        protected String value;
        protected boolean hidden;

        public String getValue() {
            return value;
        }

        public boolean isHidden() {
            return hidden;
        }
    }

    public static class ServiceParameter {

        /**
         * Chooses which of the two layouts the properties below are turned into.
         */
        protected PropertiesType propertiesType;
        protected Map<String, ServiceParameterProperty> properties;

        public PropertiesType getPropertiesType() {
            return propertiesType;
        }

        public Map<String, ServiceParameterProperty> getProperties() {
            return properties;
        }
    }

    public static class ServiceParameterProperty {

        protected String id;
        protected String title;
        protected String description;
        protected String type;
        protected String value;
        /**
         * Boxed, so a property without an index leaves it null rather than 0.
         */
        protected Integer index;
        /**
         * These primitive flags stay false when the JSON leaves them out.
         */
        protected boolean hidden;
        protected boolean readOnly;
        protected boolean required;
        protected boolean runtime;

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getType() {
            return type;
        }

        public String getValue() {
            return value;
        }

        public Integer getIndex() {
            return index;
        }

        public boolean isHidden() {
            return hidden;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isRequired() {
            return required;
        }

        public boolean isRuntime() {
            return runtime;
        }
    }
}
