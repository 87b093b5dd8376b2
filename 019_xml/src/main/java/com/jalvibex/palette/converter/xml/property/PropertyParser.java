/*
 * Reads a palette property element, and recursively its complex items, into a Property model,
 * using a StAX reader shared with the calling parser. parse copies the element's attributes and
 * then walks its content. Each known child element goes to a helper that either reads attributes
 * only or consumes events up to that child's own end tag before the loop continues. Validation
 * rule elements are resolved by tag name through a mutable map of rule parsers. The constructor
 * fills that map with five defaults, and an unregistered rule tag aborts parsing.
 */
package com.jalvibex.palette.converter.xml.property;

import com.fasterxml.jackson.databind.node.TextNode;
import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.property.BasePropertyValidationRule;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.property.TrackingAnyItem;
import com.jalvibex.palette.model.property.TrackingItem;
import com.jalvibex.palette.model.property.VariableExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class PropertyParser implements Parser<Property> {

    /**
     * Each constant is used both to recognise the wrapper start tag in parse and to detect the
     * matching end tag in the helper that consumes the wrapper.
     */
    protected static final String COMPLEX_ITEMS = "complex-items";
    protected static final String TRACKING_ITEMS = "tracking-items";

    /**
     * Keyed by the local name of a rule element inside validation-rules; putting a parser under an
     * existing id replaces the earlier one.
     */
    protected Map<String, Parser<? extends BasePropertyValidationRule>> validationRuleParsers = new HashMap<>();

    /**
     * Registers the default rule parsers so that expression, length, rule, range and
     * reserved-words elements resolve without further setup; entries can be added or overridden
     * afterwards through addValidationRuleParser.
     */
    public PropertyParser() {
        addValidationRuleParser("expression", new ExpressionPropertyRuleParser());
        addValidationRuleParser("length", new LengthPropertyRuleParser());
        addValidationRuleParser("rule", new NamedPropertyRuleParser());
        addValidationRuleParser("range", new RangePropertyRuleParser());
        addValidationRuleParser("reserved-words", new ReservedWordsPropertyRuleParser());
    }

    @Override
    public Property parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        // All attributes must be read here while the reader is still on the start element, because
        // they are no longer available after the first next() call.
        Property property = new Property();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "id", property::setId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "type", property::setType);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "title", property::setTitle);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "description", property::setDescription);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "value", property::setValue);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "i18n-key", property::setI18nKey);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "category", property::setCategory);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "group", property::setGroup);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "xml-name", property::setXmlName);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "path", property::setPath);

        PaletteXmlUtil.applyAttributeIfInteger(xtr, "length", property::setLength);
        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, "ref-to-view", property::setRefToView);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "output-mapping", property::setOutputMapping);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, "index", property::setIndex);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "optional", property::setOptional);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "readonly", property::setReadOnly);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "readonly-editor", property::setReadOnlyEditor);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "unique", property::setUnique);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "visible", property::setVisible);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "constant", property::setConstant);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "design-time", property::setDesignTime);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "multilanguage", property::setMultiLanguage);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "definition-translation", property::setDefinitionTranslation);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "multi-language-translation-key", property::setMultiLanguageTranslationKey);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "wrap-lines", property::setWrapLines);

        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "runtime-value", property::setRuntimeValue);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "runtime", property::setRuntime);

        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "export", property::setExportToXml);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "extension-element", property::setExportAsExtensionElement);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "field-extension", property::setExportAsFieldExtension);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "enable-condition-builder", property::setEnableConditionBuilder);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "expressionWrapper", property::setExpressionWrapper);

        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "fill", property::setFill);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "stroke", property::setStroke);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "date-format", property::setDateFormat);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "url", property::setRestURL);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "multiselect", property::setMultiSelect);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "item-icon-visible", property::setItemIconVisible);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, "select-all", property::setSelectAll);

        PaletteXmlUtil.applyListAttributeIfNotEmpty(xtr, "filter", property::setFilter);

        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "placeholder", property::setPlaceholder);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "model-id", property::setModelId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "custompalette", property::setCustomPalette);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "width", property::setWidth);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "vtype", property::setValidationType);
        // The element name is captured so this method ends correctly both for attribute elements
        // and for complex-item elements parsed through the recursive call in parseComplexItems;
        // for a complex-item the loop stops at </complex-item>.
        String startElementName = xtr.getLocalName();
        boolean doneWithAttribute = false;
        while (!doneWithAttribute && xtr.hasNext()) {
            xtr.next();
            // Unrecognised child elements are skipped one event at a time, so elements nested
            // inside them still reach this dispatch.
            if (xtr.isStartElement()) {
                if ("item".equals(xtr.getLocalName())) {
                    // parseItem reads attributes only; the item end tag is met later in this loop
                    // and ignored because its name differs from startElementName.
                    property.addItem(parseItem(xtr));

                } else if (COMPLEX_ITEMS.equals(xtr.getLocalName())) {
                    parseComplexItems(xtr, property, paletteXmlConverter);

                } else if (TRACKING_ITEMS.equals(xtr.getLocalName())) {
                    parseTracking(xtr, property, paletteXmlConverter);

                } else if ("dependency".equals(xtr.getLocalName())) {
                    parseDependency(xtr, property);

                } else if ("validation-rules".equals(xtr.getLocalName())) {
                    parseValidationRules(xtr, property, paletteXmlConverter);

                } else if ("variableExtractor".equals(xtr.getLocalName())) {
                    parseVariableExtractor(xtr, property);
                }

            } else if (xtr.isEndElement() && startElementName.equals(xtr.getLocalName())) {
                doneWithAttribute = true;
            }
        }
        return property;
    }

    protected Property.Item parseItem(XMLStreamReader xtr) {
        Property.Item item = new Property.Item();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "id", item::setId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "title", item::setTitle);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "value", item::setValue);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "ref-to-view", item::setRefToView);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "icon", item::setIcon);
        return item;
    }

    /**
     * Each complex-item is parsed by this class's own parse, so a complex item carries the full
     * attribute set and may contain items, rules or further complex items.
     */
    protected void parseComplexItems(XMLStreamReader xtr, Property property, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        boolean doneWithComplexItems = false;
        while (!doneWithComplexItems && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                if ("complex-item".equals(xtr.getLocalName())) {
                    property.addComplexItem(parse(xtr, paletteXmlConverter));
                }
            } else if (xtr.isEndElement() && COMPLEX_ITEMS.equals(xtr.getLocalName())) {
                doneWithComplexItems = true;
            }
        }
    }

    /**
     * Reads every tracking-item up to the tracking-items end tag.
     */
    protected void parseTracking(XMLStreamReader xtr, Property property, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        boolean doneWithTracking = false;
        while (!doneWithTracking && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                if ("tracking-item".equals(xtr.getLocalName())) {
                    // Children other than tracking-item are passed over event by event.
                    parseTrackingItem(xtr, property, paletteXmlConverter);
                }

            } else if (xtr.isEndElement() && TRACKING_ITEMS.equals(xtr.getLocalName())) {
                doneWithTracking = true;
            }
        }
    }

    protected void parseTrackingItem(XMLStreamReader xtr, Property property, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        TrackingItem trackingItem = new TrackingItem();
        // Read with getAttributeValue directly, so an absent id or label is stored as null rather
        // than left unset.
        trackingItem.setId(xtr.getAttributeValue(null, "id"));
        trackingItem.setLabel(xtr.getAttributeValue(null, "label"));

        boolean doneWithTrackingItem = false;
        while (!doneWithTrackingItem && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                // Only any children are collected; their end tags and any other elements are
                // passed over by this loop.
                if ("any".equals(xtr.getLocalName())) {
                    parseTrackingAnyItem(xtr, trackingItem, paletteXmlConverter);
                }
            } else if (xtr.isEndElement() && "tracking-item".equals(xtr.getLocalName())) {
                doneWithTrackingItem = true;
            }
        }
        property.addTracking(trackingItem);
    }

    /**
     * Reads only the id attribute and does not advance the reader.
     */
    protected void parseTrackingAnyItem(XMLStreamReader xtr, TrackingItem trackingItem, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        TrackingAnyItem trackingAnyItem = new TrackingAnyItem();
        trackingAnyItem.setId(xtr.getAttributeValue(null, "id"));
        trackingItem.addTrackingAnyItem(trackingAnyItem);
    }

    protected void parseDependency(XMLStreamReader xtr, Property property) throws XMLStreamException {
        String type = xtr.getAttributeValue(null, "type");
        String refId = xtr.getAttributeValue(null, "ref");
        String refValue = xtr.getAttributeValue(null, "value");

        // The type is matched ignoring case, so type="LOAD" also takes this branch.
        if ("load".equalsIgnoreCase(type)) {
            boolean doneWithDependency = false;
            List<Property.DependencyLoadValue> loadValues = new ArrayList<>();
            // Collects each dependency-value child until the dependency end tag, then registers
            // the list under refId even if the list is empty or refId was absent and is null.
            while (!doneWithDependency && xtr.hasNext()) {
                xtr.next();
                if (xtr.isStartElement()) {
                    if ("dependency-value".equals(xtr.getLocalName())) {
                        loadValues.add(parseDependencyLoadValue(xtr));
                    }
                } else if (xtr.isEndElement() && "dependency".equals(xtr.getLocalName())) {
                    doneWithDependency = true;
                }
            }
            property.addDependencyLoad(refId, loadValues);

        } else if (refId != null && refValue != null) {
            // Splits on commas without trimming: value="a,b" gives [a, b], while "a, b" gives [a,
            // " b"]. The values are copied into an ArrayList because Arrays.asList returns a
            // fixed-size list.
            String[] values = refValue.split(",");
            property.addDependency(refId, new ArrayList<>(Arrays.asList(values)));
        }
    }

    protected void parseValidationRules(XMLStreamReader xtr, Property property, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        boolean doneWithValidationRules = false;

        while (!doneWithValidationRules && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                // Every start element reaching this point is looked up by its tag name, and an
                // unregistered name makes getValidationRuleParser throw IllegalStateException,
                // ending the parse. Parameters inside a rule element never get here because
                // NamedPropertyRuleParser consumes them.
                Parser<? extends BasePropertyValidationRule> parser = getValidationRuleParser(xtr.getLocalName());
                property.addValidationRules(parser.parse(xtr, paletteXmlConverter));

            } else if (xtr.isEndElement() && "validation-rules".equals(xtr.getLocalName())) {
                doneWithValidationRules = true;
            }
        }
    }

    protected Property.DependencyLoadValue parseDependencyLoadValue(XMLStreamReader xtr) {
        Property.DependencyLoadValue dependencyValue = new Property.DependencyLoadValue();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "ref-value", dependencyValue::setRefValue);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "rest-url", dependencyValue::setRestUrl);
        return dependencyValue;
    }

    protected void parseVariableExtractor(XMLStreamReader xtr, Property property) throws XMLStreamException {
        VariableExtractor variableExtractor = new VariableExtractor();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "type", variableExtractor::setType);
        // The configuration text is wrapped as a Jackson TextNode, so it is kept as a JSON string
        // value and not parsed as JSON.
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "configuration", val -> variableExtractor.setConfiguration(TextNode.valueOf(val)));

        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "nameProperty", variableExtractor::setNameProperty);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "scopeProperty", variableExtractor::setScopeProperty);
        // The extractor is attached before the skip loop, so it is set even if input ends before
        // the closing tag.
        property.setVariableExtractor(variableExtractor);

        boolean doneWithVariableExtractor = false;
        // Child elements of variableExtractor are not read; this loop only discards events up to
        // the matching end tag.
        while (!doneWithVariableExtractor && xtr.hasNext()) {
            xtr.next();
            if (xtr.isEndElement() && "variableExtractor".equals(xtr.getLocalName())) {
                doneWithVariableExtractor = true;
            }
        }
    }

    /**
     * containsKey is checked first so that an unknown id produces an IllegalStateException naming
     * that id.
     */
    public Parser<? extends BasePropertyValidationRule> getValidationRuleParser(String id) {
        if (validationRuleParsers.containsKey(id)) {
            return validationRuleParsers.get(id);
        }
        throw new IllegalStateException("There is no validation rule parser registered for id " + id);
    }

    /**
     * Returns the live map, so changes made through it affect later lookups in
     * parseValidationRules.
     */
    public Map<String, Parser<? extends BasePropertyValidationRule>> getValidationRuleParsers() {
        return validationRuleParsers;
    }
    
    public void addValidationRuleParser(String id, Parser<? extends BasePropertyValidationRule> parser) {
        this.validationRuleParsers.put(id, parser);
    }

    /**
     * Replaces the whole map, including the defaults from the constructor, and uses the given map
     * directly; rule tags missing from it then fail in getValidationRuleParser.
     */
    public void setValidationRuleParsers(Map<String, Parser<? extends BasePropertyValidationRule>> validationRuleParsers) {
        this.validationRuleParsers = validationRuleParsers;
    }
}
