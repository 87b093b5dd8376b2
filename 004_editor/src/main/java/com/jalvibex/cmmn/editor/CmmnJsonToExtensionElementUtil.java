package com.jalvibex.cmmn.editor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.cmmn.editor.json.converter.BaseCmmnJsonConverter;
import com.jalvibex.cmmn.editor.json.converter.CmmnJsonConverterUtil;
import com.jalvibex.json.common.CommonJsonUtil;
import com.jalvibex.json.common.service.ModelConversionContext;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.flowable.cmmn.model.BaseElement;
import org.flowable.cmmn.model.ExtensionElement;
import org.flowable.cmmn.model.FieldExtension;
import org.flowable.cmmn.model.TaskWithFieldExtensions;

public class CmmnJsonToExtensionElementUtil {

    public static void addDesignAndFlowableExtensionElements(
            BaseElement baseElement, JsonNode elementNode, Stencil stencil, ModelConversionContext context,
            Predicate<String> propertyExportHandledPredicate) {

        // Collects ids written to the flowable namespace or as field extensions, so the final pass
        // adds defaults only for properties the JSON did not supply.
        Set<String> exportedFlowableNamespaceProperties = new HashSet<>();

        JsonNode propertiesNode = elementNode.get("properties");
        if (propertiesNode != null) {

            // 首先，创建一个新的map，这个map来自模型相关：
            Map<String, Property> stencilProperties = CommonJsonUtil.getStencilProperties(stencil, context);
            //多语言相关
            Set<String> multiLanguageProperties = new HashSet<>();
            String primaryLanguageCode;
            Collection<String> secondaryLanguageCodes;
            if (context != null) {
                primaryLanguageCode = context.getPrimaryLanguageCode();
                secondaryLanguageCodes = context.getSecondaryLanguageCodes();

            } else {
                primaryLanguageCode = null;
                secondaryLanguageCodes = Collections.emptyList();
            }
            // 设置从 properties 集合转格式
            for (Property property : stencilProperties.values()) {
                if (Boolean.TRUE.equals(property.getMultiLanguage())) {
                    // Keys in the multi-language set are lowercased, so only attribute names that
                    // are already lowercase can match them during the export loop.
                    String propertyKey = property.getId().toLowerCase();

                    if (propertyKey.startsWith("elementlabel")) {
                        // 跳过标签属性
                        continue;
                    }

                    // 添加主要语言属性
                    if (primaryLanguageCode != null) {
                        // Primary-language keys are only recorded so the export loop skips them.
                        // Translations are added only for secondary codes.
                        multiLanguageProperties.add(propertyKey + "_" + primaryLanguageCode);
                        multiLanguageProperties.add(propertyKey + "_" + primaryLanguageCode + "-run");
                    }
                    // 添加其他语言
                    for (String code : secondaryLanguageCodes) {
                        String languageProperty = propertyKey + "_" + code;
                        multiLanguageProperties.add(languageProperty);
                        multiLanguageProperties.add(languageProperty + "-run");
                        // The "-run" value wins; the plain language value is used only when the
                        // "-run" entry is missing or JSON null. If both are absent, languageValue
                        // is null.
                        JsonNode languageValueNode = propertiesNode.path(languageProperty + "-run");
                        if (languageValueNode.isMissingNode() || languageValueNode.isNull()) {
                            languageValueNode = propertiesNode.path(languageProperty);
                        }
                        String languageValue = languageValueNode.asText(null);
                        CmmnJsonConverterUtil.addTranslationProperty(baseElement, property, code, languageValue);
                    }
                }
            }

            // 第二个重要的操作就是对所有属性的迭代，并将它们与正在处理的节点一起添加为扩展元素:
            Iterator<String> itr = propertiesNode.fieldNames();

            while (itr.hasNext()) {
                String attributeName = itr.next();
                JsonNode attributeNode = propertiesNode.path(attributeName);
                if (!attributeNode.isMissingNode() && !attributeNode.isNull()) {

                    //处理 attributeName 有_zh-cn，或者_zh，或者 -run
                    String shortAttributeName = attributeName;
                    if (attributeName.endsWith("-run")) {
                        // The "-run" check comes before the language checks, so "name_de-run"
                        // shortens to "name_de", which the multi-language set already holds and
                        // therefore skips.
                        shortAttributeName = attributeName.replace("-run", "");
                    } else if (primaryLanguageCode != null && attributeName.endsWith("_" + primaryLanguageCode)) {
                        shortAttributeName = attributeName.replace("_" + primaryLanguageCode, "");
                    } else if (secondaryLanguageCodes.size() > 0) {
                        // There is no break, so if several secondary codes match as suffixes, the
                        // last one in the collection decides the short name.
                        for (String secondaryLanguageCode : secondaryLanguageCodes) {
                            if (attributeName.endsWith("_" + secondaryLanguageCode)) {
                                shortAttributeName = attributeName.replace("_" + secondaryLanguageCode, "");
                            }
                        }
                    }

                    // All three checks use the short name, so a language or "-run" variant of a
                    // handled property is skipped too.
                    if (propertyExportHandledPredicate.test(shortAttributeName)
                        || multiLanguageProperties.contains(shortAttributeName)
                        || multiLanguageProperties.contains(attributeName)
                        || BaseCmmnJsonConverter.IGNORE_LEGACY_DESIGN_PROPERTIES.contains(shortAttributeName)) {
                        // 忽略处理过的属性
                        continue;
                    }

                    Property property = stencilProperties.get(shortAttributeName);

                    // Without a stencil every remaining attribute goes to the design namespace,
                    // and exportToXml is not consulted.
                    if (stencil != null) {

                        // 忽略不可导出属性
                        if (property != null && Boolean.FALSE.equals(property.getExportToXml())) {
                            continue;
                        }

                        // 为非stencil属性创建一个扩展元素，将其添加到设计命名空间中
                        if (property == null) {
                            // Unknown attributes keep their full JSON name, language suffix
                            // included, in the design namespace.
                            convertAndAddPropertyJsonExtensionElement(baseElement, null, attributeName, attributeNode, "http://flowable.org/design", "design", false);

                        } else {
                            if (Boolean.TRUE.equals(property.getExportAsExtensionElement())) {
                                // The flowable namespace uses the XML name rather than the JSON
                                // key, and keeps values equal to the default.
                                convertAndAddPropertyJsonExtensionElement(baseElement, property, CmmnJsonConverterUtil.getXmlName(property), attributeNode, "http://flowable.org/cmmn", "flowable", true);
                                exportedFlowableNamespaceProperties.add(property.getId());
                                
                            } else if (Boolean.TRUE.equals(property.getExportAsFieldExtension())) {
                                // Non-task elements neither get the field nor record the id. The
                                // final pass applies the same type check, so the property is never
                                // written for them.
                                if (baseElement instanceof TaskWithFieldExtensions) {
                                    convertAndAddPropertyJsonFieldExtension((TaskWithFieldExtensions) baseElement, property, attributeNode);
                                    exportedFlowableNamespaceProperties.add(property.getId());
                                }
                                
                            } else {
                                convertAndAddPropertyJsonExtensionElement(baseElement, property, attributeName, attributeNode, "http://flowable.org/design", "design", false);
                                
                            }
                            
                        }
                    
                    } else {
                        // 没有stencil的所有属性都应该导出到设计命名空间
                        convertAndAddPropertyJsonExtensionElement(baseElement, property, attributeName, attributeNode, "http://flowable.org/design", "design", false);
                    }
                }
            }
        }
        
        // 如果有stencil属性尚未处理，并且属性已导出到flowable命名空间，那么就需要处理它
        if (stencil != null && stencil.getProperties() != null) {
            // Export-flagged stencil properties that are absent from the JSON, or were not
            // exported, still get their default value written.
            List<Property> propertiesNotYetExported = stencil.getProperties().stream()
                .filter(stencilProperty -> (Boolean.TRUE.equals(stencilProperty.getExportAsExtensionElement()) || 
                        Boolean.TRUE.equals(stencilProperty.getExportAsFieldExtension())) && 
                        !exportedFlowableNamespaceProperties.contains(stencilProperty.getId()))
                .collect(Collectors.toList());
            
            if (!propertiesNotYetExported.isEmpty()) {
                for (Property propertyNotYetExported : propertiesNotYetExported) {
                    if (Boolean.TRUE.equals(propertyNotYetExported.getExportAsExtensionElement())) {
                        // A null node makes the stencil default the value. doNotCheckDefaultValue
                        // is true, so that default is written even though it equals the property
                        // value.
                        convertAndAddPropertyJsonExtensionElement(baseElement, propertyNotYetExported, CmmnJsonConverterUtil.getXmlName(propertyNotYetExported), null, "http://flowable.org/cmmn", "flowable", true);
                    }
                    
                    if (Boolean.TRUE.equals(propertyNotYetExported.getExportAsFieldExtension())) {
                        if (baseElement instanceof TaskWithFieldExtensions) {
                            convertAndAddPropertyJsonFieldExtension((TaskWithFieldExtensions) baseElement, propertyNotYetExported, null);
                        }
                    }
                }
            }
        }
    }

    
    protected static void convertAndAddPropertyJsonExtensionElement(BaseElement baseElement, Property property, String elementName, JsonNode attributeNode, String namespace, String namespacePrefix, boolean doNotCheckDefaultValue) {
        
        if (attributeNode != null && attributeNode.isArray()) {
            ArrayNode arrayNode = (ArrayNode) attributeNode;
            // An empty array produces no element at all.
            if (arrayNode.size() > 0) {
                baseElement.addExtensionElement(CmmnJsonConverterUtil.createExtensionElement(elementName, arrayNode.toString(), namespace, namespacePrefix));
            }
            
        } else if (attributeNode != null && attributeNode.isObject()) {
            
            ObjectNode objectNode = (ObjectNode) attributeNode;
            JsonNode items = objectNode.path("items");
            
            // When "items" is missing, iterating the missing node yields nothing, so no elements
            // are added here.
            processItemsNode(property, items, elementName, namespace, namespacePrefix, baseElement::addExtensionElement);
            
            // A TreeView value with no items is exported as its reference key only; an empty key
            // adds nothing.
            if (items.isMissingNode() && property != null && "TreeView".equals(property.getType())) {
                // 处理树形视图属性
                String referenceKey = objectNode.path("key").asText(null);
                if (StringUtils.isNotEmpty(referenceKey)) {
                    baseElement.addExtensionElement(CmmnJsonConverterUtil.createExtensionElement(elementName, referenceKey, namespace, namespacePrefix));
                }
            }
            
        } else {
            String value = null;

            if (attributeNode != null) {
                value = attributeNode.asText(null);
            } else {
                // A null node is passed only together with a non-null property, so the stencil
                // default is used here.
                value = property.getValue();
            }
            
            // Nothing is written for an empty value or a name already exported in any spelling. A
            // value equal to the property default is also dropped unless doNotCheckDefaultValue is
            // set.
            if (StringUtils.isNotEmpty(value) && !inExtensionElements(elementName, baseElement.getExtensionElements()) && 
                    (doNotCheckDefaultValue || property == null || !Objects.equals(value, property.getValue()))) {
                baseElement.addExtensionElement(CmmnJsonConverterUtil.createExtensionElement(elementName, value, namespace, namespacePrefix));
            }
        }
    }
    
    protected static void processItemsNode(Property property, JsonNode items, String elementName, 
                    String namespace, String namespacePrefix, Consumer<ExtensionElement> extensionElementConsumer) {

        for (JsonNode item : items) {
            // The element is handed to the consumer before it is filled. The same instance then
            // receives the attributes and children added below.
            ExtensionElement extensionElement = CmmnJsonConverterUtil.createExtensionElement(elementName, null, namespace, namespacePrefix);
            extensionElementConsumer.accept(extensionElement);
            
            if (property != null && property.getComplexItems() != null) {
                // handle extension elements for complex child items
                for (Property complexItem : property.getComplexItems()) {
                    String attributeName = CmmnJsonConverterUtil.getXmlName(complexItem);
                    
                    JsonNode itemValueNode = item.path(complexItem.getId());
                    if (itemValueNode.isArray()) {
                        // Nested arrays become child elements without a namespace, built
                        // recursively with the complex item as their property.
                        processItemsNode(complexItem, itemValueNode, attributeName, null, null, extensionElement::addChildElement);
                    } else {
                        String itemValue = itemValueNode.asText(null);
                        // An empty or missing item value falls back to the complex item's default.
                        if (StringUtils.isEmpty(itemValue)) {
                            itemValue = complexItem.getValue();
                        }
                        if (StringUtils.isNotEmpty(itemValue)) {
                            extensionElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute(attributeName, itemValue, null, null));
                        }
                    }
                }
            } else {
                // handle extension elements by going through the field names
                Iterator<Map.Entry<String,JsonNode>> fields = item.fields();
                while (fields.hasNext()) {
                    Map.Entry<String,JsonNode> field = fields.next();
                    
                    JsonNode fieldValueNode = field.getValue();
                    if (fieldValueNode.isArray()) {
                        processItemsNode(null, fieldValueNode, field.getKey(), null, null, extensionElement::addChildElement);
                        
                    } else {
                        String fieldValue = fieldValueNode.asText(null);
                        if (StringUtils.isNotEmpty(fieldValue)) {
                            extensionElement.addAttribute(CmmnJsonConverterUtil.createExtensionAttribute(field.getKey(), fieldValue, null, null));
                        }
                    }
                }
            }
        }
    }
    
    protected static void convertAndAddPropertyJsonFieldExtension(TaskWithFieldExtensions baseElement, Property property, JsonNode propertyNode) {
        String fieldValue = null;
        
        if (propertyNode != null) {
            if (propertyNode.isValueNode()) {
                fieldValue = propertyNode.asText();
            } else {
                // try to parse as complex string field
                JsonNode itemsNode = propertyNode.path("items");
                // A non-text node is exported as its full JSON only when "items" has entries. A
                // missing "items" has size 0.
                if (itemsNode.size() > 0) {
                    fieldValue = propertyNode.toString();
                }
            }
        } else {
            fieldValue = property.getValue();
        }
        
        if (StringUtils.isNotEmpty(fieldValue)) {
            addFieldExtension(baseElement, CmmnJsonConverterUtil.getXmlName(property), fieldValue);
        }
    }

    protected static boolean inExtensionElements(String name, Map<String, List<ExtensionElement>> extensionElements) {
        boolean inArray = false;

        // Normalises both sides before comparing, so "form-key-run" and an existing "formKey" both
        // become "formkey" and count as already present.
        String nameLowerCase = name.toLowerCase().replaceAll("-run", "").replaceAll("-", "");
        for (String extensionElementName : extensionElements.keySet()) {
            String extensionElementNameLowerCase = extensionElementName.toLowerCase().replaceAll("-", "");
            if (extensionElementNameLowerCase.equals(nameLowerCase)) {
                inArray = true;
            }
        }
        
        return inArray;
    }
    
    public static void addFieldExtension(TaskWithFieldExtensions task, String name, String value) {
        addFieldExtension(task, name, value, null);
    }
    
    /**
     * When both value and default are empty, no field is added.
     */
    public static void addFieldExtension(TaskWithFieldExtensions task, String name, String value, String defaultValue) {
        FieldExtension field = new FieldExtension();
        field.setFieldName(name);
        if (StringUtils.isNotEmpty(value)) {
            // Text is treated as an expression when it contains "${" or "#{" plus a "}", e.g.
            // "${amount}". "#{amount" without a brace stays a plain string.
            if ((value.contains("${") || value.contains("#{")) && value.contains("}")) {
                field.setExpression(value);
            } else {
                field.setStringValue(value);
            }
            task.getFieldExtensions().add(field);

        } else if (StringUtils.isNotEmpty(defaultValue)) {
            field.setStringValue(defaultValue);
            task.getFieldExtensions().add(field);
        }
    }

}
