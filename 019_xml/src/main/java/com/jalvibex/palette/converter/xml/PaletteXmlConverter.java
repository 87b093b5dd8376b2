/*
 * Turns palette XML into a PaletteModel by streaming through the document with StAX. The stream
 * entry point configures the reader factory and opens the input, then hands off to the
 * reader-based entry point, which visits every start element and dispatches known names to a
 * parseX method. Each parseX method reads attributes at the current position and, for container
 * elements, advances the shared reader to the matching end tag, so elements inside it are not seen
 * again by the main loop. Property packages, rules, stencils and properties go to pluggable Parser
 * instances that receive this converter for nested lookups.
 */
package com.jalvibex.palette.converter.xml;

import com.jalvibex.palette.converter.xml.property.PropertyParser;
import com.jalvibex.palette.converter.xml.rule.RulesParser;
import com.jalvibex.palette.model.Category;
import com.jalvibex.palette.model.Group;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Presentation;
import com.jalvibex.palette.model.PropertyPackage;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.rule.Rules;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.flowable.common.engine.api.io.InputStreamProvider;

public class PaletteXmlConverter implements PaletteXmlConstants {

    /**
     * Default parsers, replaceable through the setters; sub-parsers reach them via the converter
     * passed to parse, so a replacement set before conversion is used throughout.
     */
    protected Parser<PropertyPackage> propertyPackageParser = new PropertyPackageParser();
    protected Parser<Rules> rulesParser = new RulesParser();
    protected Parser<Stencil> stencilParser = new StencilParser();
    protected Parser<Property> propertyParser = new PropertyParser();

    public PaletteModel convertToPaletteModel(InputStreamProvider inputStreamProvider) {
        // Each property is set only when the factory reports support for it, because setProperty
        // rejects unknown properties with IllegalArgumentException; this turns off entity
        // replacement, external entities and DTD processing.
        final XMLInputFactory xif = XMLInputFactory.newInstance();
        if (xif.isPropertySupported(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES)) {
            xif.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, false);
        }
        if (xif.isPropertySupported(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES)) {
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        }
        if (xif.isPropertySupported(XMLInputFactory.SUPPORT_DTD)) {
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        }

        // Both resources close when the try block ends, including on error, and the reader decodes
        // the bytes as UTF-8 before the XML parser sees any characters.
        try (InputStream inputStream = inputStreamProvider.getInputStream();
                InputStreamReader in = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {

            return convertToPaletteModel(xif.createXMLStreamReader(in));
            
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException("Error while reading Palette XML", e);
        }
    }

    /**
     * Only start elements are inspected, matched by local name regardless of namespace or depth.
     * Unknown elements are passed over event by event, so their children are still visited.
     * parsePalette reads just attributes, which is why sections nested inside palette are still
     * reached by this loop.
     */
    public PaletteModel convertToPaletteModel(XMLStreamReader xtr) {
        PaletteModel model = new PaletteModel();
        try {
            while (xtr.hasNext()) {
                try {
                    // Failures while advancing the cursor are wrapped here; the outer catch
                    // handles those thrown from inside the parseX methods.
                    xtr.next();
                } catch (XMLStreamException e) {
                    throw new RuntimeException(e);
                }

                if (!xtr.isStartElement()) {
                    continue;
                }

                String localName = xtr.getLocalName();
                if (PALETTE.equals(localName)) {
                    parsePalette(xtr, model);
                } else if (COMPONENT_PRESENTATIONS.equals(localName)) {
                    parseComponentPresentations(xtr, model);
                } else if (CATEGORIES.equals(localName)) {
                    parseCustomCategories(xtr, model);
                } else if (ATTRIBUTE_GROUPS.equals(localName)) {
                    parseAttributeGroups(xtr, model);
                } else if (CUSTOM_ATTRIBUTES.equals(localName)) {
                    parseCustomAttributes(xtr, model);
                } else if (RULES.equals(localName)) {
                    parseRules(xtr, model);
                } else if (GROUP.equals(localName)) {
                    parseGroup(xtr, model);
                } else if (REMOVE_STENCILS.equals(localName)) {
                    parseRemoveStencils(xtr, model);
                }
            }

            return model;

        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        }
    }

    // Each of the parseX methods reads the current xml reader position
    // into a part of the PaletteModel instance. The current xml reader position
    // is assumed to be the element expected for that parser.

    protected void parsePalette(XMLStreamReader xtr, PaletteModel model) {
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, ID, model::setId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, PARENT_PALETTE, model::setSuperId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, TITLE, model::setTitle);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, CATEGORY, model::setCategory);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, DESCRIPTION, model::setDescription);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, RESOURCE_BUNDLE, model::addResourceBundle);
        PaletteXmlUtil.applyListAttributeIfNotEmpty(xtr, APPLY_PATCH_TO_PALETTE, model::setPatchPalettes);
    }

    protected void parseComponentPresentations(XMLStreamReader xtr, PaletteModel model) throws XMLStreamException {
        // Read once from the container and reused for every child; for example base icons with
        // palette-icon-path task.png gives the icon icons/task.png.
        String basePaletteIconPath = xtr.getAttributeValue(null, BASE_PALETTE_ICON_PATH);

        boolean doneWithComponentPresentations = false;
        // Stops at the container's end tag; end tags of the individual component-presentation
        // elements are ignored.
        while (!doneWithComponentPresentations && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                if (COMPONENT_PRESENTATION.equals(xtr.getLocalName())) {
                    Presentation presentation = new Presentation();
                    PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, ID, presentation::setId);

                    String paletteIconPath = xtr.getAttributeValue(null, PALETTE_ICON_PATH);
                    if (StringUtils.isNotEmpty(paletteIconPath)) {
                        presentation.setIcon(basePaletteIconPath + "/" + paletteIconPath);
                    }
                    String paletteBigIconPath = xtr.getAttributeValue(null, PALETTE_BIG_ICON_PATH);
                    if (StringUtils.isNotEmpty(paletteBigIconPath)) {
                        presentation.setBigIcon(basePaletteIconPath + "/" + paletteBigIconPath);
                    }
                    
                    model.addPresentation(presentation);
                }
            } else if (xtr.isEndElement() && COMPONENT_PRESENTATIONS.equals(xtr.getLocalName())) {
                doneWithComponentPresentations = true;
            }
        }
    }

    protected void parseCustomCategories(XMLStreamReader xtr, PaletteModel model) throws XMLStreamException {
        boolean doneWithCategories = false;
        // Categories are added in document order; elements other than category inside the
        // container are skipped.
        while (!doneWithCategories && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                if (CATEGORY.equals(xtr.getLocalName())) {
                    model.addSectionCategory(parseCategory(xtr));
                }

            } else if (xtr.isEndElement() && CATEGORIES.equals(xtr.getLocalName())) {
                doneWithCategories = true;
            }
        }
    }

    protected Category parseCategory(XMLStreamReader xtr) {
        Category category = new Category();
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, ID, category::setId);
        // A non-integer index is dropped without error; visible is true only for true in any
        // letter case, and any other non-empty text sets false.
        PaletteXmlUtil.applyAttributeIfInteger(xtr, INDEX, category::setIndex);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, VISIBLE, category::setVisible);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, TITLE, category::setTitle);
        return category;
    }

    protected void parseAttributeGroups(XMLStreamReader xtr, PaletteModel model) throws XMLStreamException {
        boolean doneWithAttributeGroups = false;
        while (!doneWithAttributeGroups && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                if (ATTRIBUTE_GROUP.equals(xtr.getLocalName())) {
                    // The default package parser consumes its element up to the matching end tag,
                    // so this loop resumes after it.
                    model.addPropertyPackage(propertyPackageParser.parse(xtr, this));
                }
                
            } else if (xtr.isEndElement() && ATTRIBUTE_GROUPS.equals(xtr.getLocalName())) {
                doneWithAttributeGroups = true;
            }
        }
    }

    protected void parseCustomAttributes(XMLStreamReader xtr, PaletteModel model) throws XMLStreamException {
        boolean doneWithCustomAttributes = false;
        while (!doneWithCustomAttributes && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                if (CUSTOM_ATTRIBUTES_GROUP.equals(xtr.getLocalName())) {
                    // Same flow as attribute groups; packages from both sections go into the same
                    // model collection through addPropertyPackage.
                    model.addPropertyPackage(propertyPackageParser.parse(xtr, this));
                }
                
            } else if (xtr.isEndElement() && CUSTOM_ATTRIBUTES.equals(xtr.getLocalName())) {
                doneWithCustomAttributes = true;
            }
        }
    }

    protected void parseRules(XMLStreamReader xtr, PaletteModel model) throws XMLStreamException {
        // The whole rules element is handed to the rules parser and its result is set on the
        // model; a second rules element would call setRules again.
        model.setRules(rulesParser.parse(xtr, this));
    }

    protected void parseGroup(XMLStreamReader xtr, PaletteModel model) throws XMLStreamException {
        boolean doneWithGroup = false;

        // The raw id is stored even when empty or absent, but only a non-empty id is attached to
        // the stencils below.
        String groupId = xtr.getAttributeValue(null, ID);
        Group group = new Group();
        group.setId(groupId);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, TITLE, group::setTitle);
        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, DESCRIPTION, group::setDescription);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, INDEX, group::setIndex);
        
        // Added before its children are read, so a group with no components still appears in the
        // model.
        model.addGroup(group);

        while (!doneWithGroup && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                if (COMPONENT.equals(xtr.getLocalName())) {
                    Stencil stencil = stencilParser.parse(xtr, this);
                    if (StringUtils.isNotEmpty(groupId)) {
                        stencil.addGroup(groupId);
                    }
                    // The first component with a non-null id becomes the base stencil; components
                    // A then B give base A.
                    if (group.getBaseStencilId() == null) {
                        group.setBaseStencilId(stencil.getId());
                    }
                    model.addStencil(stencil);

                } else if (PARENT_GROUP.equals(xtr.getLocalName())) {
                    // getElementText moves the reader to this element's end tag, so the loop's
                    // next call continues after it.
                    String parentGroup = xtr.getElementText();
                    if (StringUtils.isNotEmpty(parentGroup)) {
                        group.addParentGroup(parentGroup);
                    }
                }

            } else if (xtr.isEndElement() && GROUP.equals(xtr.getLocalName())) {
                doneWithGroup = true;
            }
        }
    }

    protected void parseRemoveStencils(XMLStreamReader xtr, PaletteModel model) {
        // Ids are split on commas and trimmed into an insertion-ordered set; for example a, b, a
        // becomes a and b.
        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, STENCIL_IDS, model::setRemoveStencils);
    }

    public Parser<PropertyPackage> getPropertyPackageParser() {
        return propertyPackageParser;
    }

    public void setPropertyPackageParser(Parser<PropertyPackage> propertyPackageParser) {
        this.propertyPackageParser = propertyPackageParser;
    }

    public Parser<Rules> getRulesParser() {
        return rulesParser;
    }

    public void setRulesParser(Parser<Rules> rulesParser) {
        this.rulesParser = rulesParser;
    }

    public Parser<Stencil> getStencilParser() {
        return stencilParser;
    }

    public void setStencilParser(Parser<Stencil> stencilParser) {
        this.stencilParser = stencilParser;
    }

    public Parser<Property> getPropertyParser() {
        return propertyParser;
    }

    /**
     * PropertyPackageParser fetches the property parser through the getter at parse time, so
     * calling this setter also changes nested attribute parsing.
     */
    public void setPropertyParser(Parser<Property> propertyParser) {
        this.propertyParser = propertyParser;
    }
}
