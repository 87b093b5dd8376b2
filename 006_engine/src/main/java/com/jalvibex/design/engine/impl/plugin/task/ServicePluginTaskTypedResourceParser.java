/*
 * Turns a service-kind plugin task model into a palette Stencil derived from the service registry
 * task stencil, and registers it for every model type the task is exposed to. asStencil adds fixed
 * service properties first, then input, output and error parameters in that order, then known
 * general properties. Parameters marked single become one grouped property with a child item per
 * parameter. Parameters marked multi become one top-level property each. Both paths sort
 * parameters by index so that the output is predictable.
 */
package com.jalvibex.design.engine.impl.plugin.task;

import com.jalvibex.design.engine.api.ModelType;
import com.jalvibex.design.engine.impl.plugin.PluginParseContext;
import com.jalvibex.design.engine.impl.plugin.task.PluginTaskServiceModel.GeneralProperty;
import com.jalvibex.design.engine.impl.plugin.task.PluginTaskServiceModel.ParameterType;
import com.jalvibex.design.engine.impl.plugin.task.PluginTaskServiceModel.PropertiesType;
import com.jalvibex.design.engine.impl.plugin.task.PluginTaskServiceModel.ServiceParameter;
import com.jalvibex.design.engine.impl.plugin.task.PluginTaskServiceModel.ServiceParameterProperty;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.VariableExtractor;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class ServicePluginTaskTypedResourceParser implements PluginTaskTypedResourceParser {

    private static final String PROPERTY_SAME_DEPLOYMENT_PATH = "service.sameDeployment";
    private static final String PROPERTY_SERVICE_KEY_PATH = "service.key";
    private static final String PROPERTY_OPERATION_KEY_PATH = "service.operationKey";
    private static final String PROPERTY_SERVICE_PARAMETERS_PATH_PREFIX = "service.parameters.";

    private static final String SERVICE_REGISTRY_TASK_STENCIL_ID = "ServiceRegistryTask";
    private static final String PROPERTY_DEFAULT_CATEGORY = "commonDetails";

    /**
     * Sorts ascending by parameter index and puts entries with a null index after all indexed
     * ones; because stream sorting is stable, ties keep the map's iteration order.
     */
    private static final Comparator<Entry<String, ServiceParameterProperty>> SERVICE_PARAMETER_PROPERTY_COMPARATOR =
            Comparator.comparing(entry -> entry.getValue().getIndex(), Comparator.nullsLast(Comparator.naturalOrder()));

    @Override
    public boolean canParse(PluginTaskModel taskModel) {
        return taskModel instanceof PluginTaskServiceModel;
    }

    @Override
    public void parse(PluginTaskModel taskModel, PluginParseContext context) {
        // The cast holds only when canParse returned true for this model, which is how
        // PluginTaskResourceParser calls it.
        parse((PluginTaskServiceModel) taskModel, context);
    }

    protected void parse(PluginTaskServiceModel model, PluginParseContext context) {
        Stencil stencil = asStencil(model);
        Collection<ModelType> exposedToModelTypes = model.getExposedToModelTypes();
        // With a null or empty list the stencil is still built but is added to no model type.
        if (exposedToModelTypes != null && !exposedToModelTypes.isEmpty()) {
            for (ModelType exposedToModelType : exposedToModelTypes) {
                context.addStencil(exposedToModelType, stencil);
            }
        }
    }

    protected Stencil asStencil(PluginTaskServiceModel model) {
        Stencil stencil = new Stencil();

        String modelKey = model.getKey();

        // The model key is the stencil id and also prefixes the service key, operation key and
        // single-parameter property ids.
        stencil.setId(modelKey);
        stencil.setSuperId(SERVICE_REGISTRY_TASK_STENCIL_ID);
        stencil.setTitle(model.getName());
        stencil.setDescription(model.getDescription());

        String icon = model.getIcon();
        // A null or empty icon leaves the stencil icon unset.
        if (StringUtils.isNotEmpty(icon)) {
            stencil.setIcon("fa:" + icon);
        }

        // Default properties for the service registry task
        stencil.addProperty(createProperty("servicemodel", null, null, true));
        stencil.addProperty(createProperty("outputVariableName", null, null, true));
        // The default properties are all hidden; samedeployment starts as "true" and is bound to
        // the service.sameDeployment path.
        stencil.addProperty(createProperty("samedeployment", "true", PROPERTY_SAME_DEPLOYMENT_PATH, true));
        // Custom properties carry the model's reference and operation keys and are marked not to
        // be exported to XML.
        stencil.addProperty(createCustomProperty(modelKey + "-service-key", model.getReferenceKey(), PROPERTY_SERVICE_KEY_PATH, true));
        stencil.addProperty(createCustomProperty(modelKey + "-operation-key", model.getOperationKey(), PROPERTY_OPERATION_KEY_PATH, true));

        // Service parameters
        Map<ParameterType, ServiceParameter> serviceParameters = model.getServiceParameters();
        // A null map skips every parameter; the three calls fix the order input, output, error in
        // which parameter properties reach the stencil.
        if (serviceParameters != null) {
            processServiceParameter(ParameterType.input, serviceParameters, modelKey, stencil::addProperty);
            processServiceParameter(ParameterType.output, serviceParameters, modelKey, stencil::addProperty);
            processServiceParameter(ParameterType.error, serviceParameters, modelKey, stencil::addProperty);
        }

        // General properties
        Map<String, GeneralProperty> generalProperties = model.getProperties();
        if (generalProperties != null) {
            // Only ids listed in KNOWN_GENERAL_PROPERTIES are copied, in that collection's order;
            // other keys in the map are ignored. Each copy takes its visibility from the model's
            // hidden flag and has no path.
            for (String propertyId : PluginTaskServiceModel.KNOWN_GENERAL_PROPERTIES) {
                GeneralProperty generalProperty = generalProperties.get(propertyId);
                if (generalProperty == null) {
                    continue;
                }
                stencil.addProperty(createProperty(propertyId, generalProperty.getValue(), null, generalProperty.isHidden()));
            }
        }

        return stencil;
    }

    protected void processServiceParameter(ParameterType parameterType,
            Map<ParameterType, ServiceParameter> serviceParameters,
            String modelKey, Consumer<Property> propertyConsumer) {

        // A missing parameter type, or one with no properties, adds nothing to the stencil.
        ServiceParameter serviceParameter = serviceParameters.get(parameterType);
        if (serviceParameter == null) {
            return;
        }

        PropertiesType propertiesType = serviceParameter.getPropertiesType();

        Map<String, ServiceParameterProperty> properties = serviceParameter.getProperties();
        if (properties == null || properties.isEmpty()) {
            return;
        }

        // Any properties type other than single or multi, including null, adds nothing.
        if (propertiesType == PropertiesType.single) {
            Property property = createSingleServiceParameterProperty(properties, modelKey, parameterType);
            if (property != null) {
                propertyConsumer.accept(property);
            }
        } else if (propertiesType == PropertiesType.multi) {
            processMultiServiceParameterProperties(properties, parameterType, propertyConsumer);
        }

    }

    protected Property createSingleServiceParameterProperty(Map<String, ServiceParameterProperty> properties,
            String modelKey, ParameterType parameterType) {
        // The id is the model key, "-", and the parameter type's string form, and the path is
        // service.parameters. followed by that same form. The group itself is never hidden.
        Property property = createCustomProperty(modelKey + "-" + parameterType, null, PROPERTY_SERVICE_PARAMETERS_PATH_PREFIX + parameterType, false);
        // Fixed indices 1000, 1100 and 1200 order the three groups. Output and error share the
        // OutputParameters type and an outputParameters variable extractor, while input gets no
        // extractor.
        switch (parameterType) {
        case input:
            property.setTitle("Input parameters");
            property.setDescription("");
            property.setType("InputParameters");
            property.setIndex(1000);
            break;
        case output:
            property.setTitle("Output parameters");
            property.setDescription("");
            property.setType("OutputParameters");
            property.setIndex(1100);
            property.setVariableExtractor(createVariableExtractor("outputParameters"));
            break;
        case error:
            property.setTitle("Error output parameters");
            property.setDescription("");
            property.setType("OutputParameters");
            property.setIndex(1200);
            property.setVariableExtractor(createVariableExtractor("outputParameters"));
            break;
        default:
            break;
        }
        property.setCategory(PROPERTY_DEFAULT_CATEGORY);
        // The edit category is the enum constant's name, so the editor can group properties by
        // input, output or error.
        property.setEditCategory(parameterType.name());

        List<Entry<String, ServiceParameterProperty>> sortedPropertyEntries = properties.entrySet().stream()
                .sorted(SERVICE_PARAMETER_PROPERTY_COMPARATOR)
                .toList();

        for (Entry<String, ServiceParameterProperty> propertyEntry : sortedPropertyEntries) {
            String parameterName = propertyEntry.getKey();
            ServiceParameterProperty serviceProperty = propertyEntry.getValue();

            // Each child item takes the map key as its id, has no path, and keeps the raw model
            // index; unlike the multi case, no offset is added.
            Property parameterProperty = createProperty(parameterName, null, null, serviceProperty.isHidden());
            parameterProperty.setTitle(serviceProperty.getTitle());
            parameterProperty.setDescription(serviceProperty.getDescription());
            parameterProperty.setIndex(serviceProperty.getIndex());

            // Only input items carry a value and the read-only and required flags. A required
            // parameter sets optional to false, and a non-required one leaves optional unset.
            if (parameterType == ParameterType.input) {
                parameterProperty.setValue(serviceProperty.getValue());

                if (serviceProperty.isReadOnly()) {
                    parameterProperty.setReadOnly(Boolean.TRUE);
                }
                if (serviceProperty.isRequired()) {
                    parameterProperty.setOptional(Boolean.FALSE);
                }
            }
            property.addComplexItem(parameterProperty);
        }
        return property;
    }

    protected void processMultiServiceParameterProperties(Map<String, ServiceParameterProperty> properties,
            ParameterType parameterType, Consumer<Property> propertyConsumer) {

        // The offset keeps each parameter type in its own range of hundreds. For a type at ordinal
        // 0 the offset is 100, and lastPropertyIndex starts at 100.
        int propertyIndexDelta = 100 * (parameterType.ordinal() + 1);
        int lastPropertyIndex = propertyIndexDelta;

        // We need to sort in order to keep things predictable in the output result
        List<Entry<String, ServiceParameterProperty>> sortedPropertyEntries = properties.entrySet().stream()
                .sorted(SERVICE_PARAMETER_PROPERTY_COMPARATOR)
                .toList();

        for (Entry<String, ServiceParameterProperty> propertyEntry : sortedPropertyEntries) {
            String parameterName = propertyEntry.getKey();
            ServiceParameterProperty serviceProperty = propertyEntry.getValue();

            // The id uses the parameter's own id field, but the path uses its map key. With the
            // type string "input", id "a" and key "b", the id is "input_a" and the path is
            // service.parameters.input.b.
            Property property = createCustomProperty(parameterType + "_" + serviceProperty.getId(), null,
                    PROPERTY_SERVICE_PARAMETERS_PATH_PREFIX + parameterType + "." + parameterName,
                    serviceProperty.isHidden());

            property.setTitle(serviceProperty.getTitle());
            // A null description becomes "", matching the empty description of the grouped
            // properties.
            property.setDescription(StringUtils.defaultString(serviceProperty.getDescription()));
            property.setType(serviceProperty.getType());
            property.setCategory(PROPERTY_DEFAULT_CATEGORY);
            property.setEditCategory(parameterType.name());

            // Indexed parameters get their index plus the offset, and unindexed ones take the
            // running value. With offset 100, an entry with index 5 gets 105. Then two null-index
            // entries, which sort last, get 115 and 125.
            int propertyIndex = serviceProperty.getIndex() != null ? serviceProperty.getIndex() + propertyIndexDelta
                    : lastPropertyIndex;
            property.setIndex(propertyIndex);
            // Steps 10 past the index just assigned, so the next unindexed parameter follows it.
            lastPropertyIndex = propertyIndex + 10;

            if (parameterType == ParameterType.input) {
                property.setValue(serviceProperty.getValue());

                if (serviceProperty.isReadOnly()) {
                    property.setReadOnly(Boolean.TRUE);
                }
                if (serviceProperty.isRequired()) {
                    property.setOptional(Boolean.FALSE);
                }
                // The runtime flag is copied only for input parameters.
                if (serviceProperty.isRuntime()) {
                    property.setRuntime(Boolean.TRUE);
                }
            } else {
                // Output and error parameters each get a simple variable extractor in place of a
                // value and flags.
                property.setVariableExtractor(createVariableExtractor("simple"));
            }

            // Properties go to the consumer one by one, so they reach the stencil in sorted order.
            propertyConsumer.accept(property);
        }
    }

    protected Property createCustomProperty(String id, String value, String path, boolean hidden) {
        Property property = createProperty(id, value, path, hidden);
        // The only difference from createProperty: the property is flagged not to be written to
        // XML.
        property.setExportToXml(Boolean.FALSE);
        return property;
    }

    protected Property createProperty(String id, String value, String path, boolean hidden) {
        Property property = new Property();
        property.setId(id);
        // Visibility is changed only for hidden properties; all others keep whatever visibility a
        // new Property has.
        if (hidden) {
            property.setVisible(false);
        }
        property.setValue(value);
        property.setPath(path);
        return property;
    }

    protected VariableExtractor createVariableExtractor(String type) {
        VariableExtractor extractor = new VariableExtractor();
        extractor.setType(type);
        return extractor;
    }

}
