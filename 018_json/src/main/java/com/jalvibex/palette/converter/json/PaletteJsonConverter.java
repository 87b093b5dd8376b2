/*
 * Converts a palette definition in both directions between a Jackson JSON tree and the
 * PaletteModel object graph. convertToModel reads the top-level keys one section at a time, and
 * each section goes through a protected helper that builds model objects and passes scalar fields
 * to PaletteJsonUtil with setter references. convertToJson writes the same sections in the same
 * order through matching helpers, which leave out empty sections. All property objects go through
 * the one shared PropertyJsonConverter field. Reading accepts some alternative key names that
 * writing never produces, so a read followed by a write uses "paletteItems" and
 * "sectionCategories" only.
 */
package com.jalvibex.palette.converter.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jalvibex.palette.converter.json.property.PropertyJsonConverter;
import com.jalvibex.palette.model.Category;
import com.jalvibex.palette.model.Group;
import com.jalvibex.palette.model.Layout;
import com.jalvibex.palette.model.PaletteModel;
import com.jalvibex.palette.model.Presentation;
import com.jalvibex.palette.model.PropertyPackage;
import com.jalvibex.palette.model.QuickMenu;
import com.jalvibex.palette.model.Stencil;
import com.jalvibex.palette.model.Tab;
import com.jalvibex.palette.model.property.Property;
import com.jalvibex.palette.model.rule.CardinalityRule;
import com.jalvibex.palette.model.rule.ConnectionRule;
import com.jalvibex.palette.model.rule.ContainmentRule;
import com.jalvibex.palette.model.rule.LayoutRule;
import com.jalvibex.palette.model.rule.MorphingRule;
import com.jalvibex.palette.model.rule.Rules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PaletteJsonConverter implements PaletteConstants {

    /**
     * Key of the boolean template flag. Both convertToModel and convertToJson use it, so the two
     * directions read and write the same field name.
     */
    protected static final String TEMPLATE = "template";

    /**
     * Super ids that addStencilToJson leaves out of the output. Reading does no such filtering. A
     * stencil read with superId "node" is therefore written with no superId key, and reading that
     * output again never calls setSuperId for it.
     */
    protected static final Set<String> BLOCKED_SUPER_IDS = new HashSet<>(Arrays.asList("node", "edge"));

    /**
     * Converts a single property object in both directions. It is used for property package
     * properties, inline stencil properties and additionalProperties. The field is read at each
     * call, so a converter set through setPropertyJsonConverter only affects conversions that
     * start afterwards.
     */
    protected PropertyJsonConverter propertyJsonConverter = new PropertyJsonConverter();

    /**
     * Builds a new PaletteModel from the top-level palette object. The section readers look up
     * keys with JsonNode.path, which returns a missing node instead of null for an absent key. A
     * palette that lacks a section still converts, and the loop over that section runs zero times.
     * The palette id comes from the key "Palette-Id", not "id".
     */
    public PaletteModel convertToModel(JsonNode paletteNode) {
        PaletteModel model = new PaletteModel();
        PaletteJsonUtil.applyIfNotEmpty(paletteNode, "Palette-Id", model::setId);
        PaletteJsonUtil.applyIfNotEmpty(paletteNode, "superId", model::setSuperId);
        PaletteJsonUtil.applyIfNotEmpty(paletteNode, "title", model::setTitle);
        PaletteJsonUtil.applyIfNotEmpty(paletteNode, "category", model::setCategory);
        PaletteJsonUtil.applyIfNotEmpty(paletteNode, "description", model::setDescription);
        PaletteJsonUtil.applyIfNotEmpty(paletteNode, "scopeType", model::setScopeType);
        PaletteJsonUtil.applyIfBoolean(paletteNode, TEMPLATE, model::setTemplate);
        // Resource bundles are collected as a set and patch palettes as a list. Both are set on
        // the model unconditionally, with whatever the util returns when the key is absent.
        model.setResourceBundles(PaletteJsonUtil.asStringSet(paletteNode.path("resourceBundles")));
        model.setPatchPalettes(PaletteJsonUtil.asStringList(paletteNode.path("patchPalettes")));

        // Each section reader below reads its own top-level key. convertToJson writes the sections
        // in this same order.
        addPresentationsToModel(model, paletteNode);
        addPropertyPackagesToModel(model, paletteNode);
        addPaletteItemsToModel(model, paletteNode);
        addGroupsToModel(model, paletteNode);
        addSectionDefinitionsToModel(model, paletteNode);
        addTabCategoriesToModel(model, paletteNode);
        addQuickMenusToModel(model, paletteNode);
        addRulesToModel(model, paletteNode);

        model.setFavoritePaletteItems(PaletteJsonUtil.asStringSet(paletteNode.path("favoritePaletteItems")));

        // The camel-case key "removeStencils" is tried first. Only when the util returns null for
        // it is the all-lower-case key "removestencils" read instead. Whatever that second lookup
        // returns is set, even if it is also null.
        Set<String> removeStencilIds = PaletteJsonUtil.asStringSet(paletteNode.path("removeStencils"));
        if (removeStencilIds != null) {
            model.setRemoveStencils(removeStencilIds);
        } else {
            model.setRemoveStencils(PaletteJsonUtil.asStringSet(paletteNode.path("removeStencils".toLowerCase(Locale.ROOT))));
        }

        // These two readers run last. Each sets its map on the model only when the JSON object has
        // at least one stencil entry. An empty object therefore leaves the model's values as they
        // were.
        addAdditionalPropertyPackages(model, paletteNode);
        addAdditionalProperties(model, paletteNode);

        return model;
    }

    /**
     * Each element of the "presentations" array becomes one Presentation with an id, an icon and a
     * big icon. In Jackson a string or null value iterates as empty, so it adds nothing. An object
     * value would iterate over its field values.
     */
    protected void addPresentationsToModel(PaletteModel model, JsonNode paletteNode) {
        for (JsonNode presentationNode : paletteNode.path("presentations")) {
            Presentation presentation = new Presentation();
            PaletteJsonUtil.applyIfNotEmpty(presentationNode, "id", presentation::setId);
            PaletteJsonUtil.applyIfNotEmpty(presentationNode, "icon", presentation::setIcon);
            PaletteJsonUtil.applyIfNotEmpty(presentationNode, "bigIcon", presentation::setBigIcon);

            model.addPresentation(presentation);
        }
    }

    /**
     * Each "propertyPackages" element becomes a PropertyPackage named by its "name" field. Its
     * "properties" array is converted element by element through propertyJsonConverter and added
     * in array order.
     */
    protected void addPropertyPackagesToModel(PaletteModel model, JsonNode paletteNode) {
        for (JsonNode propertyPackageNode : paletteNode.path("propertyPackages")) {
            PropertyPackage propertyPackage = new PropertyPackage();
            PaletteJsonUtil.applyIfNotEmpty(propertyPackageNode, "name", propertyPackage::setName);
            for (JsonNode propertyNode : propertyPackageNode.path("properties")) {
                Property property = propertyJsonConverter.convertToModel(propertyNode);
                propertyPackage.addProperty(property);
            }

            model.addPropertyPackage(propertyPackage);
        }
    }

    /**
     * "paletteItems" is preferred, and "stencils" is read only when that key is absent. A palette
     * with only "stencils": [...] loads its stencils. With "paletteItems": null, path returns a
     * null node, not a missing one, so "stencils" is ignored and no stencils are added.
     */
    protected void addPaletteItemsToModel(PaletteModel model, JsonNode paletteNode) {
        JsonNode paletteItems = paletteNode.path("paletteItems");
        if (paletteItems.isMissingNode()) {
            paletteItems = paletteNode.path("stencils");
        }

        // Each element of the chosen array becomes one Stencil. Strings, the two numeric indexes
        // and the two booleans each go through their own util call. The groups, property package
        // names, hidden package names, roles and excluded roles are each read as a set of strings.
        for (JsonNode stencilNode : paletteItems) {
            Stencil stencil = new Stencil();
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "id", stencil::setId);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "type", stencil::setType);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "superId", stencil::setSuperId);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "refId", stencil::setRefId);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "xmlTag", stencil::setXmlTag);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "title", stencil::setTitle);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "description", stencil::setDescription);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "presentationId", stencil::setPresentationId);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "icon", stencil::setIcon);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "bigIcon", stencil::setBigIcon);
            stencil.setGroups(PaletteJsonUtil.asStringSet(stencilNode.path("groups")));
            PaletteJsonUtil.applyIfNumber(stencilNode, "index", stencil::setIndex);
            PaletteJsonUtil.applyIfNumber(stencilNode, "shortcutMenuIndex", stencil::setShortcutMenuIndex);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "defaultLaneId", stencil::setDefaultLaneId);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "referenceLinkProperty", stencil::setReferenceLinkProperty);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "behaviourType", stencil::setBehaviourType);
            PaletteJsonUtil.applyIfNotEmpty(stencilNode, "componentTag", stencil::setComponentTag);
            PaletteJsonUtil.applyIfBoolean(stencilNode, "mayBeRoot", stencil::setMayBeRoot);
            PaletteJsonUtil.applyIfBoolean(stencilNode, "hide", stencil::setHide);
            stencil.setPropertyPackages(PaletteJsonUtil.asStringSet(stencilNode.path("propertyPackages")));
            stencil.setHiddenPropertyPackages(PaletteJsonUtil.asStringSet(stencilNode.path("hiddenPropertyPackages")));
            stencil.setRoles(PaletteJsonUtil.asStringSet(stencilNode.path("roles")));
            stencil.setExcludeRoles(PaletteJsonUtil.asStringSet(stencilNode.path("excludeRoles")));

            // Inline properties are converted in array order. They come in addition to the
            // packages named in "propertyPackages", which are stored only as names.
            for (JsonNode propertyNode : stencilNode.path("properties")) {
                Property property = propertyJsonConverter.convertToModel(propertyNode);
                stencil.addProperty(property);
            }

            // The singular key "layout" holds an array of layout objects. Each object is converted
            // by asLayout, and the resulting list is given to setLayouts.
            stencil.setLayouts(PaletteJsonUtil.asList(stencilNode.path("layout"), this::asLayout));

            model.addStencil(stencil);
        }
    }

    /**
     * Converts one stencil layout object: a string type plus ten numeric fields for minimum sizes,
     * offsets, margins and spacing. Each numeric field goes through applyIfNumber, so a field
     * absent from the JSON keeps whatever a new Layout starts with.
     */
    protected Layout asLayout(JsonNode layoutNode) {
        Layout layout = new Layout();

        PaletteJsonUtil.applyIfNotEmpty(layoutNode, "type", layout::setType);
        PaletteJsonUtil.applyIfNumber(layoutNode, "minWidth", layout::setMinWidth);
        PaletteJsonUtil.applyIfNumber(layoutNode, "minHeight", layout::setMinHeight);
        PaletteJsonUtil.applyIfNumber(layoutNode, "minControlWidth", layout::setMinControlWidth);
        PaletteJsonUtil.applyIfNumber(layoutNode, "minControlHeight", layout::setMinControlHeight);
        PaletteJsonUtil.applyIfNumber(layoutNode, "offsetX", layout::setOffsetX);
        PaletteJsonUtil.applyIfNumber(layoutNode, "offsetY", layout::setOffsetY);
        PaletteJsonUtil.applyIfNumber(layoutNode, "marginTop", layout::setMarginTop);
        PaletteJsonUtil.applyIfNumber(layoutNode, "marginLeft", layout::setMarginLeft);
        PaletteJsonUtil.applyIfNumber(layoutNode, "spacingX", layout::setSpacingX);
        PaletteJsonUtil.applyIfNumber(layoutNode, "spacingY", layout::setSpacingY);

        return layout;
    }

    /**
     * Groups are a JSON object keyed by group id, not an array. For example,
     * {"groups":{"g1":{"title":"Tasks","index":2}}} yields one Group with id "g1", title "Tasks"
     * and index 2. fields() on a missing or non-object node yields no entries, so no groups are
     * added in that case.
     */
    protected void addGroupsToModel(PaletteModel model, JsonNode paletteNode) {
        JsonNode groupsNode = paletteNode.path("groups");
        Iterator<Map.Entry<String, JsonNode>> fields = groupsNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> groupEntry = fields.next();
            Group group = new Group();
            group.setId(groupEntry.getKey());

            JsonNode groupNode = groupEntry.getValue();
            PaletteJsonUtil.applyIfNotEmpty(groupNode, "title", group::setTitle);
            PaletteJsonUtil.applyIfNotEmpty(groupNode, "description", group::setDescription);
            PaletteJsonUtil.applyIfNumber(groupNode, "index", group::setIndex);
            // The JSON key basePaletteItemId maps to the model's baseStencilId. addGroupsToJson
            // writes it back under the same JSON key.
            PaletteJsonUtil.applyIfNotEmpty(groupNode, "basePaletteItemId", group::setBaseStencilId);
            group.setParentGroups(PaletteJsonUtil.asStringSet(groupNode.path("parentGroups")));
            group.setVisibleInViews(PaletteJsonUtil.asStringSet(groupNode.path("visibleInViews")));
            model.addGroup(group);
        }
    }

    /**
     * "sectionCategories" is preferred, and "customCategories" is read only when that key is
     * absent. addSectionCategoriesToJson writes the sections back under "sectionCategories" only.
     */
    protected void addSectionDefinitionsToModel(PaletteModel model, JsonNode paletteNode) {
        JsonNode sections = paletteNode.path("sectionCategories");
        if (sections.isMissingNode()) {
            sections = paletteNode.path("customCategories");
        }

        for (JsonNode sectionNode : sections) {
            Category section = new Category();
            PaletteJsonUtil.applyIfNotEmpty(sectionNode, "id", section::setId);
            PaletteJsonUtil.applyIfNumber(sectionNode, "index", section::setIndex);
            PaletteJsonUtil.applyIfBoolean(sectionNode, "visible", section::setVisible);
            PaletteJsonUtil.applyIfNotEmpty(sectionNode, "title", section::setTitle);
            model.addSectionCategory(section);
        }
    }

    /**
     * Tab categories are a JSON object keyed by tab id. Each entry can hold index, visible, title
     * and icon, plus a "sectionCategories" array that is stored as a set of strings.
     */
    protected void addTabCategoriesToModel(PaletteModel model, JsonNode paletteNode) {
        JsonNode tabCategoriesNode = paletteNode.path("tabCategories");
        Iterator<Map.Entry<String, JsonNode>> fields = tabCategoriesNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> categoryEntry = fields.next();
            Tab tab = new Tab();
            tab.setId(categoryEntry.getKey());

            JsonNode categoryNode = categoryEntry.getValue();

            PaletteJsonUtil.applyIfNumber(categoryNode, "index", tab::setIndex);
            PaletteJsonUtil.applyIfBoolean(categoryNode, "visible", tab::setVisible);
            PaletteJsonUtil.applyIfNotEmpty(categoryNode, "title", tab::setTitle);
            PaletteJsonUtil.applyIfNotEmpty(categoryNode, "icon", tab::setIcon);
            tab.setSectionCategories(PaletteJsonUtil.asStringSet(categoryNode.path("sectionCategories")));
            model.addTab(tab);
        }
    }

    /**
     * "quickMenu" is an object keyed by element type. For example,
     * {"quickMenu":{"task":{"groups":["a","b"]}}} yields one QuickMenu with element type "task"
     * and the groups read as a set from ["a","b"].
     */
    protected void addQuickMenusToModel(PaletteModel model, JsonNode paletteNode) {
        JsonNode quickMenusNode = paletteNode.path("quickMenu");
        Iterator<Map.Entry<String, JsonNode>> fields = quickMenusNode.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> quickMenuEntry = fields.next();
            QuickMenu quickMenu = new QuickMenu();
            quickMenu.setElementType(quickMenuEntry.getKey());

            JsonNode quickMenuNode = quickMenuEntry.getValue();
            quickMenu.setGroups(PaletteJsonUtil.asStringSet(quickMenuNode.path("groups")));
            model.addQuickMenu(quickMenu);
        }
    }

    /**
     * Rules are read only when "rules" is an object. An absent key, an array or null leaves
     * setRules uncalled. Each of the five rule lists is built from its own array by asList with a
     * per-element converter method.
     */
    protected void addRulesToModel(PaletteModel model, JsonNode paletteNode) {
        JsonNode rulesNode = paletteNode.path("rules");
        if (rulesNode.isObject()) {
            Rules rules = new Rules();
            rules.setCardinalityRules(PaletteJsonUtil.asList(rulesNode.path("cardinalityRules"), this::asCardinalityRule));
            rules.setConnectionRules(PaletteJsonUtil.asList(rulesNode.path("connectionRules"), this::asConnectionRule));
            rules.setContainmentRules(PaletteJsonUtil.asList(rulesNode.path("containmentRules"), this::asContainmentRule));
            rules.setMorphingRules(PaletteJsonUtil.asList(rulesNode.path("morphingRules"), this::asMorphingRule));
            rules.setLayoutRules(PaletteJsonUtil.asList(rulesNode.path("layoutRules"), this::asLayoutRule));
            model.setRules(rules);
        }
    }

    /**
     * A cardinality rule has a role plus incoming and outgoing edge lists. asCardinalityRuleEdge
     * parses the elements of both lists.
     */
    protected CardinalityRule asCardinalityRule(JsonNode cardinalityRuleNode) {
        CardinalityRule cardinalityRule = new CardinalityRule();
        PaletteJsonUtil.applyIfNotEmpty(cardinalityRuleNode, "role", cardinalityRule::setRole);
        cardinalityRule.setIncomingEdges(PaletteJsonUtil.asList(cardinalityRuleNode.path("incomingEdges"), this::asCardinalityRuleEdge));
        cardinalityRule.setOutgoingEdges(PaletteJsonUtil.asList(cardinalityRuleNode.path("outgoingEdges"), this::asCardinalityRuleEdge));
        return cardinalityRule;
    }

    /**
     * An edge has a role and a numeric maximum read through applyIfNumber.
     */
    protected CardinalityRule.Edge asCardinalityRuleEdge(JsonNode edgeNode) {
        CardinalityRule.Edge edge = new CardinalityRule.Edge();
        PaletteJsonUtil.applyIfNotEmpty(edgeNode, "role", edge::setRole);
        PaletteJsonUtil.applyIfNumber(edgeNode, "maximum", edge::setMaximum);
        return edge;
    }

    /**
     * A connection rule has a role and a list of connects, each parsed by asConnectionRuleConnect.
     */
    protected ConnectionRule asConnectionRule(JsonNode connectionRuleNode) {
        ConnectionRule connectionRule = new ConnectionRule();
        PaletteJsonUtil.applyIfNotEmpty(connectionRuleNode, "role", connectionRule::setRole);
        connectionRule.setConnects(PaletteJsonUtil.asList(connectionRuleNode.path("connects"), this::asConnectionRuleConnect));
        return connectionRule;
    }

    /**
     * A connect has a single "from" string and a "to" array that is read as a set of strings.
     */
    protected ConnectionRule.Connect asConnectionRuleConnect(JsonNode connectNode) {
        ConnectionRule.Connect connect = new ConnectionRule.Connect();
        PaletteJsonUtil.applyIfNotEmpty(connectNode, "from", connect::setFrom);
        connect.setTo(PaletteJsonUtil.asStringSet(connectNode.path("to")));
        return connect;
    }

    /**
     * A containment rule has a role, a set of contained names, an exclude flag and a nested list
     * of children, each parsed by asContainmentRuleChild.
     */
    protected ContainmentRule asContainmentRule(JsonNode containmentRuleNode) {
        ContainmentRule containmentRule = new ContainmentRule();
        PaletteJsonUtil.applyIfNotEmpty(containmentRuleNode, "role", containmentRule::setRole);
        containmentRule.setContains(PaletteJsonUtil.asStringSet(containmentRuleNode.path("contains")));
        PaletteJsonUtil.applyIfBoolean(containmentRuleNode, "exclude", containmentRule::setExclude);
        containmentRule.setChildren(PaletteJsonUtil.asList(containmentRuleNode.path("children"), this::asContainmentRuleChild));
        return containmentRule;
    }

    /**
     * A child has a set of types and a list of attributes, each parsed by
     * asContainmentRuleChildAttribute.
     */
    protected ContainmentRule.Child asContainmentRuleChild(JsonNode containmentChildNode) {
        ContainmentRule.Child child = new ContainmentRule.Child();
        child.setTypes(PaletteJsonUtil.asStringSet(containmentChildNode.path("types")));
        child.setAttributes(PaletteJsonUtil.asList(containmentChildNode.path("attributes"), this::asContainmentRuleChildAttribute));
        return child;
    }

    /**
     * An attribute has a string id and a boolean visible flag.
     */
    protected ContainmentRule.ChildAttribute asContainmentRuleChildAttribute(JsonNode containmentChildAttributeNode) {
        ContainmentRule.ChildAttribute childAttribute = new ContainmentRule.ChildAttribute();
        PaletteJsonUtil.applyIfNotEmpty(containmentChildAttributeNode, "id", childAttribute::setId);
        PaletteJsonUtil.applyIfBoolean(containmentChildAttributeNode, "visible", childAttribute::setVisible);
        return childAttribute;
    }

    /**
     * A morphing rule has a role, a set of base morphs, a numeric shortcut menu group index and
     * two boolean flags.
     */
    protected MorphingRule asMorphingRule(JsonNode morphingRuleNode) {
        MorphingRule morphingRule = new MorphingRule();
        PaletteJsonUtil.applyIfNotEmpty(morphingRuleNode, "role", morphingRule::setRole);
        morphingRule.setBaseMorphs(PaletteJsonUtil.asStringSet(morphingRuleNode.path("baseMorphs")));
        PaletteJsonUtil.applyIfNumber(morphingRuleNode, "shortcutMenuGroupIndex", morphingRule::setShortcutMenuGroupIndex);
        PaletteJsonUtil.applyIfBoolean(morphingRuleNode, "preserveBounds", morphingRule::setPreserveBounds);
        PaletteJsonUtil.applyIfBoolean(morphingRuleNode, "showInShapeMenu", morphingRule::setShowInShapeMenu);
        return morphingRule;
    }

    /**
     * The "ins" and "outs" arrays of a layout rule are parsed by the same asLayoutRuleLayout
     * converter.
     */
    protected LayoutRule asLayoutRule(JsonNode layoutRuleNode) {
        LayoutRule layoutRule = new LayoutRule();
        PaletteJsonUtil.applyIfNotEmpty(layoutRuleNode, "role", layoutRule::setRole);
        layoutRule.setIns(PaletteJsonUtil.asList(layoutRuleNode.path("ins"), this::asLayoutRuleLayout));
        layoutRule.setOuts(PaletteJsonUtil.asList(layoutRuleNode.path("outs"), this::asLayoutRuleLayout));
        return layoutRule;
    }

    /**
     * The one-letter keys t, r, b and l map to top, right, bottom and left through applyIfDouble.
     * For example, {"t":0.5,"l":1,"edgeRole":"x"} feeds 0.5 to setTop and 1 to setLeft, and sets
     * edge role "x". Right and bottom keep the values a new LayoutRule.Layout starts with.
     */
    protected LayoutRule.Layout asLayoutRuleLayout(JsonNode layoutNode) {
        LayoutRule.Layout layout = new LayoutRule.Layout();
        PaletteJsonUtil.applyIfDouble(layoutNode, "t", layout::setTop);
        PaletteJsonUtil.applyIfDouble(layoutNode, "r", layout::setRight);
        PaletteJsonUtil.applyIfDouble(layoutNode, "b", layout::setBottom);
        PaletteJsonUtil.applyIfDouble(layoutNode, "l", layout::setLeft);
        PaletteJsonUtil.applyIfNotEmpty(layoutNode, "edgeRole", layout::setEdgeRole);
        return layout;
    }

    /**
     * Builds a new object node with the given mapper and writes the sections in the same order
     * convertToModel reads them. Empty collections produce no key. The presentation, property
     * package, stencil, group, section category, tab and quick menu getters must not return null,
     * because their writers call isEmpty directly.
     */
    public ObjectNode convertToJson(PaletteModel paletteModel, ObjectMapper objectMapper) {
        ObjectNode paletteNode = objectMapper.createObjectNode();
        PaletteJsonUtil.setIfNotEmpty(paletteNode, "Palette-Id", paletteModel.getId());
        PaletteJsonUtil.setIfNotEmpty(paletteNode, "superId", paletteModel.getSuperId());
        PaletteJsonUtil.setIfNotEmpty(paletteNode, "title", paletteModel.getTitle());
        PaletteJsonUtil.setIfNotEmpty(paletteNode, "category", paletteModel.getCategory());
        PaletteJsonUtil.setIfNotEmpty(paletteNode, "description", paletteModel.getDescription());
        PaletteJsonUtil.setIfNotEmpty(paletteNode, "scopeType", paletteModel.getScopeType());
        PaletteJsonUtil.setBooleanIfNotNull(paletteNode, TEMPLATE, paletteModel.getTemplate());
        // The getters are passed as method references, so PaletteJsonUtil calls them itself when
        // it builds the arrays.
        PaletteJsonUtil.setArrayNodeIfNotEmpty(paletteNode, "resourceBundles", paletteModel::getResourceBundles);
        PaletteJsonUtil.setArrayNodeIfNotEmpty(paletteNode, "patchPalettes", paletteModel::getPatchPalettes);
        addPresentationsToJson(paletteNode, paletteModel.getPresentations());
        addPropertyPackagesToJson(paletteNode, paletteModel.getPropertyPackages());
        addStencilsToJson(paletteNode, paletteModel.getStencils());
        addGroupsToJson(paletteNode, paletteModel.getGroups());
        addSectionCategoriesToJson(paletteNode, paletteModel.getSectionCategories());
        addTabCategoriesToJson(paletteNode, paletteModel.getTabCategories());
        addQuickMenusToJson(paletteNode, paletteModel.getQuickMenus());
        // Rules are written whenever they are non-null, even when all five lists are empty, which
        // gives "rules": {}. Reading that back still calls setRules, because the value is an
        // object.
        addRulesToJson(paletteNode, paletteModel.getRules());

        PaletteJsonUtil.setArrayNodeIfNotEmpty(paletteNode, "favoritePaletteItems", paletteModel::getFavoritePaletteItems);
        // Stencil ids to remove are written only under the camel-case key, never the lower-case
        // form that convertToModel also accepts.
        PaletteJsonUtil.setArrayNodeIfNotEmpty(paletteNode, "removeStencils", paletteModel::getRemoveStencils);

        addAdditionalPropertyPackagesToJson(paletteNode, paletteModel.getAdditionalPropertyPackages());
        addAdditionalPropertiesToJson(paletteNode, paletteModel.getAdditionalProperties());

        return paletteNode;
    }

    /**
     * Writes the "presentations" array only when at least one presentation exists. Each element is
     * filled by addPresentationToJson.
     */
    protected void addPresentationsToJson(ObjectNode paletteNode, Collection<Presentation> presentations) {
        if (!presentations.isEmpty()) {
            ArrayNode presentationsArrayNode = paletteNode.putArray("presentations");
            for (Presentation presentation : presentations) {
                addPresentationToJson(presentationsArrayNode, presentation);
            }
        }
    }

    /**
     * The object is appended before its fields are set. A presentation with no non-empty fields
     * still adds an empty object, so the array has one element per presentation.
     */
    protected void addPresentationToJson(ArrayNode arrayNode, Presentation presentation) {
        ObjectNode presentationNode = arrayNode.addObject();
        PaletteJsonUtil.setIfNotEmpty(presentationNode, "id", presentation.getId());
        PaletteJsonUtil.setIfNotEmpty(presentationNode, "icon", presentation.getIcon());
        PaletteJsonUtil.setIfNotEmpty(presentationNode, "bigIcon", presentation.getBigIcon());
    }

    /**
     * Writes the "propertyPackages" array only when the collection is non-empty. There is one
     * object per package.
     */
    protected void addPropertyPackagesToJson(ObjectNode paletteNode, Collection<PropertyPackage> propertyPackages) {
        if (!propertyPackages.isEmpty()) {
            ArrayNode propertyPackagesNode = paletteNode.putArray("propertyPackages");
            for (PropertyPackage propertyPackage : propertyPackages) {
                addPropertyPackageToJson(propertyPackagesNode, propertyPackage);
            }
        }
    }

    /**
     * Each package object gets its name and, through addPropertiesToJson, its properties array.
     */
    protected void addPropertyPackageToJson(ArrayNode arrayNode, PropertyPackage propertyPackage) {
        ObjectNode propertyPackageNode = arrayNode.addObject();
        PaletteJsonUtil.setIfNotEmpty(propertyPackageNode, "name", propertyPackage.getName());
        addPropertiesToJson(propertyPackageNode, propertyPackage.getProperties());
    }

    /**
     * Shared by property packages and stencils. A null or empty collection writes no "properties"
     * key at all, rather than an empty array.
     */
    protected void addPropertiesToJson(ObjectNode objectNode, Collection<Property> properties) {
        if (properties != null && !properties.isEmpty()) {
            ArrayNode propertiesNode = objectNode.putArray("properties");
            for (Property property : properties) {
                addPropertyToJson(propertiesNode, property);
            }
        }
    }

    /**
     * Appends an empty object and lets propertyJsonConverter fill it in place.
     */
    protected void addPropertyToJson(ArrayNode arrayNode, Property property) {
        ObjectNode propertyNode = arrayNode.addObject();
        propertyJsonConverter.convertToJson(propertyNode, property);
    }

    /**
     * Writes stencil layouts under the singular key "layout", matching what asLayout reads.
     * Numeric fields go through setIfNotNull, so only fields with values appear. marginLeft is
     * written before marginTop, the reverse of the read order, which changes only key order within
     * the object.
     */
    protected void addStencilLayoutsToJson(ObjectNode objectNode, List<Layout> layouts) {
        if (layouts != null && !layouts.isEmpty()) {
            ArrayNode layoutArrayNode = objectNode.putArray("layout");
            for (Layout layout : layouts) {
                ObjectNode layoutNode = layoutArrayNode.addObject();

                PaletteJsonUtil.setIfNotEmpty(layoutNode, "type", layout.getType());
                PaletteJsonUtil.setIfNotNull(layoutNode, "minWidth", layout.getMinWidth());
                PaletteJsonUtil.setIfNotNull(layoutNode, "minHeight", layout.getMinHeight());
                PaletteJsonUtil.setIfNotNull(layoutNode, "minControlWidth", layout.getMinControlWidth());
                PaletteJsonUtil.setIfNotNull(layoutNode, "minControlHeight", layout.getMinControlHeight());
                PaletteJsonUtil.setIfNotNull(layoutNode, "offsetX", layout.getOffsetX());
                PaletteJsonUtil.setIfNotNull(layoutNode, "offsetY", layout.getOffsetY());
                PaletteJsonUtil.setIfNotNull(layoutNode, "marginLeft", layout.getMarginLeft());
                PaletteJsonUtil.setIfNotNull(layoutNode, "marginTop", layout.getMarginTop());
                PaletteJsonUtil.setIfNotNull(layoutNode, "spacingX", layout.getSpacingX());
                PaletteJsonUtil.setIfNotNull(layoutNode, "spacingY", layout.getSpacingY());
            }
        }
    }

    /**
     * Stencils are always written under "paletteItems", never under the "stencils" key that
     * reading also accepts.
     */
    protected void addStencilsToJson(ObjectNode paletteNode, Collection<Stencil> stencils) {
        if (!stencils.isEmpty()) {
            ArrayNode stencilsNode = paletteNode.putArray("paletteItems");
            for (Stencil stencil : stencils) {
                addStencilToJson(stencilsNode, stencil);
            }
        }
    }

    /**
     * Fields are written in the same order addPaletteItemsToModel reads them. The property
     * packages, roles and groups are written as arrays only when non-empty. Inline properties and
     * layouts come last.
     */
    protected void addStencilToJson(ArrayNode arrayNode, Stencil stencil) {
        ObjectNode stencilNode = arrayNode.addObject();
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "id", stencil.getId());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "type", stencil.getType());

        // Unlike the other strings, superId is written with a direct put, so it is skipped only
        // when it is null or in BLOCKED_SUPER_IDS. The set matches whole strings exactly: "edge"
        // is dropped while "myEdge" is kept.
        String superId = stencil.getSuperId();
        // Don't add blocked super ids
        if (superId != null && !BLOCKED_SUPER_IDS.contains(superId)) {
            stencilNode.put("superId", superId);
        }

        PaletteJsonUtil.setIfNotEmpty(stencilNode, "refId", stencil.getRefId());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "xmlTag", stencil.getXmlTag());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "title", stencil.getTitle());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "description", stencil.getDescription());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "presentationId", stencil.getPresentationId());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "icon", stencil.getIcon());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "bigIcon", stencil.getBigIcon());
        PaletteJsonUtil.setArrayNodeIfNotEmpty(stencilNode, "groups", stencil::getGroups);
        PaletteJsonUtil.setIfNotNull(stencilNode, "index", stencil.getIndex());
        PaletteJsonUtil.setIfNotNull(stencilNode, "shortcutMenuIndex", stencil.getShortcutMenuIndex());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "defaultLaneId", stencil.getDefaultLaneId());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "referenceLinkProperty", stencil.getReferenceLinkProperty());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "behaviourType", stencil.getBehaviourType());
        PaletteJsonUtil.setIfNotEmpty(stencilNode, "componentTag", stencil.getComponentTag());
        PaletteJsonUtil.setBooleanIfNotNull(stencilNode, "mayBeRoot", stencil.getMayBeRoot());
        PaletteJsonUtil.setBooleanIfNotNull(stencilNode, "hide", stencil.getHide());
        PaletteJsonUtil.setArrayNodeIfNotEmpty(stencilNode, "propertyPackages", stencil::getPropertyPackages);
        PaletteJsonUtil.setArrayNodeIfNotEmpty(stencilNode, "hiddenPropertyPackages", stencil::getHiddenPropertyPackages);
        PaletteJsonUtil.setArrayNodeIfNotEmpty(stencilNode, "roles", stencil::getRoles);
        PaletteJsonUtil.setArrayNodeIfNotEmpty(stencilNode, "excludeRoles", stencil::getExcludeRoles);

        // Both helpers accept null and write nothing for empty input, so a stencil without
        // properties or layouts gets neither key.
        addPropertiesToJson(stencilNode, stencil.getProperties());
        addStencilLayoutsToJson(stencilNode, stencil.getLayouts());
    }

    /**
     * Groups are written as an object keyed by id. putObject replaces an existing field of the
     * same name, so two groups sharing an id leave only the last group's fields in the output.
     */
    protected void addGroupsToJson(ObjectNode paletteNode, Collection<Group> groups) {
        if (!groups.isEmpty()) {
            ObjectNode groupsNode = paletteNode.putObject("groups");
            for (Group group : groups) {
                ObjectNode groupNode = groupsNode.putObject(group.getId());
                PaletteJsonUtil.setIfNotEmpty(groupNode, "title", group.getTitle());
                PaletteJsonUtil.setIfNotEmpty(groupNode, "description", group.getDescription());
                PaletteJsonUtil.setIfNotNull(groupNode, "index", group.getIndex());
                PaletteJsonUtil.setIfNotEmpty(groupNode, "basePaletteItemId", group.getBaseStencilId());
                PaletteJsonUtil.setArrayNodeIfNotEmpty(groupNode, "parentGroups", group::getParentGroups);
                PaletteJsonUtil.setArrayNodeIfNotEmpty(groupNode, "visibleInViews", group::getVisibleInViews);
            }
        }
    }

    /**
     * Section categories are written as an array under "sectionCategories", with one object per
     * category.
     */
    protected void addSectionCategoriesToJson(ObjectNode paletteNode, Collection<Category> categories) {
        if (!categories.isEmpty()) {
            ArrayNode customCategoriesNode = paletteNode.putArray("sectionCategories");
            for (Category category : categories) {
                ObjectNode categoryNode = customCategoriesNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(categoryNode, "id", category.getId());
                PaletteJsonUtil.setIfNotNull(categoryNode, "index", category.getIndex());
                PaletteJsonUtil.setBooleanIfNotNull(categoryNode, "visible", category.getVisible());
                PaletteJsonUtil.setIfNotEmpty(categoryNode, "title", category.getTitle());
            }
        }
    }

    /**
     * Tabs are keyed by id under "tabCategories". As with groups, a repeated id keeps only the
     * last tab's fields.
     */
    protected void addTabCategoriesToJson(ObjectNode paletteNode, Collection<Tab> tabs) {
        if (!tabs.isEmpty()) {
            ObjectNode tabCategoriesNode = paletteNode.putObject("tabCategories");
            for (Tab tab : tabs) {
                ObjectNode tabNode = tabCategoriesNode.putObject(tab.getId());

                PaletteJsonUtil.setIfNotNull(tabNode, "index", tab.getIndex());
                PaletteJsonUtil.setBooleanIfNotNull(tabNode, "visible", tab.getVisible());
                PaletteJsonUtil.setIfNotEmpty(tabNode, "title", tab.getTitle());
                PaletteJsonUtil.setIfNotEmpty(tabNode, "icon", tab.getIcon());
                PaletteJsonUtil.setArrayNodeIfNotEmpty(tabNode, "sectionCategories", tab::getSectionCategories);
            }
        }
    }

    /**
     * Quick menus are keyed by element type. A menu with no groups still produces an empty object
     * under its type.
     */
    protected void addQuickMenusToJson(ObjectNode paletteNode, Collection<QuickMenu> quickMenus) {
        if (!quickMenus.isEmpty()) {
            ObjectNode quickMenusNode = paletteNode.putObject("quickMenu");
            for (QuickMenu quickMenu : quickMenus) {
                ObjectNode quickMenuNode = quickMenusNode.putObject(quickMenu.getElementType());
                PaletteJsonUtil.setArrayNodeIfNotEmpty(quickMenuNode, "groups", quickMenu::getGroups);
            }
        }
    }

    /**
     * Each rule writer accepts a null or empty list and then adds no key, so "rules" holds only
     * the lists that have entries.
     */
    protected void addRulesToJson(ObjectNode paletteNode, Rules rules) {
        if (rules != null) {
            ObjectNode rulesNode = paletteNode.putObject("rules");
            addCardinalityRulesToJson(rulesNode, rules.getCardinalityRules());
            addConnectionRulesToJson(rulesNode, rules.getConnectionRules());
            addContainmentRulesToJson(rulesNode, rules.getContainmentRules());
            addMorphingRulesToJson(rulesNode, rules.getMorphingRules());
            addLayoutRulesToJson(rulesNode, rules.getLayoutRules());
        }
    }

    /**
     * Writes an object keyed by stencil id, with each value as an array of package names. A
     * stencil id mapped to an empty set still produces an empty array. Each mapped set must be
     * non-null, because it is iterated directly.
     */
    protected void addAdditionalPropertyPackagesToJson(ObjectNode paletteNode, Map<String, Set<String>> additionalPropertyPackages) {
        if (additionalPropertyPackages != null && !additionalPropertyPackages.isEmpty()) {
            ObjectNode additionalPropertyPackagesJsonNode = paletteNode.putObject("additionalPropertyPackages");
            for (String stencilId : additionalPropertyPackages.keySet()) {
                ArrayNode additionalPropertyPackagesArrayNode = additionalPropertyPackagesJsonNode.putArray(stencilId);
                for (String additionalPropertyPackage : additionalPropertyPackages.get(stencilId)) {
                    additionalPropertyPackagesArrayNode.add(additionalPropertyPackage);
                }
            }
        }
    }

    /**
     * Writes an object keyed by stencil id, with each value as an array of property objects filled
     * by propertyJsonConverter. Each mapped list must be non-null. Properties keep the order of
     * their list.
     */
    protected void addAdditionalPropertiesToJson(ObjectNode paletteNode, Map<String, List<Property>> additionalProperties) {
        if (additionalProperties != null && !additionalProperties.isEmpty()) {
            ObjectNode additionalPropertiesJsonNode = paletteNode.putObject("additionalProperties");

            for (String stencilId : additionalProperties.keySet()) {
                ArrayNode additionalPropertiesArrayNode = additionalPropertiesJsonNode.putArray(stencilId);
                for (Property additionalProperty : additionalProperties.get(stencilId)) {
                    ObjectNode propertyJsonNode = additionalPropertiesArrayNode.addObject();
                    propertyJsonConverter.convertToJson(propertyJsonNode, additionalProperty);
                }
            }
        }
    }

    /**
     * Writes one object per cardinality rule with its role and edge arrays. Each edge array is
     * omitted when empty.
     */
    protected void addCardinalityRulesToJson(ObjectNode rulesNode, List<CardinalityRule> cardinalityRules) {
        if (cardinalityRules != null && !cardinalityRules.isEmpty()) {
            ArrayNode cardinalityRulesNode = rulesNode.putArray("cardinalityRules");
            for (CardinalityRule rule : cardinalityRules) {
                ObjectNode node = cardinalityRulesNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(node, "role", rule.getRole());
                addCardinalityRuleEdgesToJson(node, "incomingEdges", rule.getIncomingEdges());
                addCardinalityRuleEdgesToJson(node, "outgoingEdges", rule.getOutgoingEdges());
            }
        }
    }

    /**
     * Shared by the incoming and outgoing edge lists. The field name passed in selects the JSON
     * key, so one writer serves both.
     */
    protected void addCardinalityRuleEdgesToJson(ObjectNode node, String field, List<CardinalityRule.Edge> edges) {
        if (edges != null && !edges.isEmpty()) {
            ArrayNode arrayNode = node.putArray(field);
            for (CardinalityRule.Edge edge : edges) {
                ObjectNode edgeNode = arrayNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(edgeNode, "role", edge.getRole());
                PaletteJsonUtil.setIfNotNull(edgeNode, "maximum", edge.getMaximum());
            }
        }
    }

    /**
     * Writes one object per connection rule, with its role and its connects array.
     */
    protected void addConnectionRulesToJson(ObjectNode rulesNode, List<ConnectionRule> connectionRules) {
        if (connectionRules != null && !connectionRules.isEmpty()) {
            ArrayNode connectionRulesNode = rulesNode.putArray("connectionRules");
            for (ConnectionRule rule : connectionRules) {
                ObjectNode node = connectionRulesNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(node, "role", rule.getRole());
                addConnectsToJson(node, rule.getConnects());
            }
        }
    }

    /**
     * Each connect gets its "from" string and a "to" array. The "to" array is omitted when the
     * getter's collection is empty.
     */
    protected void addConnectsToJson(ObjectNode node, List<ConnectionRule.Connect> connects) {
        if (connects != null && !connects.isEmpty()) {
            ArrayNode arrayNode = node.putArray("connects");
            for (ConnectionRule.Connect connect : connects) {
                ObjectNode connectNode = arrayNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(connectNode, "from", connect.getFrom());
                PaletteJsonUtil.setArrayNodeIfNotEmpty(connectNode, "to", connect::getTo);
            }
        }
    }

    /**
     * Writes the role, the contains array, the exclude flag and then the nested children. The
     * nested order mirrors asContainmentRule.
     */
    protected void addContainmentRulesToJson(ObjectNode rulesNode, List<ContainmentRule> containmentRules) {
        if (containmentRules != null && !containmentRules.isEmpty()) {
            ArrayNode containmentRulesNode = rulesNode.putArray("containmentRules");
            for (ContainmentRule rule : containmentRules) {
                ObjectNode node = containmentRulesNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(node, "role", rule.getRole());
                PaletteJsonUtil.setArrayNodeIfNotEmpty(node, "contains", rule::getContains);
                PaletteJsonUtil.setBooleanIfNotNull(node, "exclude", rule.getExclude());
                addContainmentRuleChildrenToJson(node, rule.getChildren());
            }
        }
    }

    /**
     * Each child gets its types array and, through addContainmentRuleChildAttributesToJson, its
     * attributes array.
     */
    protected void addContainmentRuleChildrenToJson(ObjectNode containmentRuleNode, List<ContainmentRule.Child> containmentRuleChildren) {
        if (containmentRuleChildren != null && !containmentRuleChildren.isEmpty()) {
            ArrayNode childrenArrayNode = containmentRuleNode.putArray("children");
            for (ContainmentRule.Child child : containmentRuleChildren) {
                ObjectNode childNode = childrenArrayNode.addObject();
                PaletteJsonUtil.setArrayNodeIfNotEmpty(childNode, "types", child::getTypes);
                addContainmentRuleChildAttributesToJson(childNode, child.getAttributes());
            }
        }
    }

    /**
     * Each attribute is written with its id and visible flag. The "attributes" key is omitted when
     * the list is null or empty.
     */
    protected void addContainmentRuleChildAttributesToJson(ObjectNode childNode, List<ContainmentRule.ChildAttribute> containmentRuleChildAttributes) {
        if (containmentRuleChildAttributes != null && !containmentRuleChildAttributes.isEmpty()) {
            ArrayNode attributesArrayNode = childNode.putArray("attributes");
            for (ContainmentRule.ChildAttribute attribute : containmentRuleChildAttributes) {
                ObjectNode attributeNode = attributesArrayNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(attributeNode, "id", attribute.getId());
                PaletteJsonUtil.setBooleanIfNotNull(attributeNode, "visible", attribute.getVisible());
            }
        }
    }

    /**
     * Writes one object per morphing rule, with the same fields asMorphingRule reads.
     */
    protected void addMorphingRulesToJson(ObjectNode rulesNode, List<MorphingRule> morphingRules) {
        if (morphingRules != null && !morphingRules.isEmpty()) {
            ArrayNode morphingRulesNode = rulesNode.putArray("morphingRules");
            for (MorphingRule rule : morphingRules) {
                ObjectNode node = morphingRulesNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(node, "role", rule.getRole());
                PaletteJsonUtil.setArrayNodeIfNotEmpty(node, "baseMorphs", rule::getBaseMorphs);
                PaletteJsonUtil.setIfNotNull(node, "shortcutMenuGroupIndex", rule.getShortcutMenuGroupIndex());
                PaletteJsonUtil.setBooleanIfNotNull(node, "preserveBounds", rule.getPreserveBounds());
                PaletteJsonUtil.setBooleanIfNotNull(node, "showInShapeMenu", rule.getShowInShapeMenu());
            }
        }
    }

    /**
     * Writes each layout rule with its role and separate "ins" and "outs" arrays, both produced by
     * addLayoutsToJson.
     */
    protected void addLayoutRulesToJson(ObjectNode rulesNode, List<LayoutRule> layoutRules) {
        if (layoutRules != null && !layoutRules.isEmpty()) {
            ArrayNode layoutRulesNode = rulesNode.putArray("layoutRules");
            for (LayoutRule rule : layoutRules) {
                ObjectNode node = layoutRulesNode.addObject();
                PaletteJsonUtil.setIfNotEmpty(node, "role", rule.getRole());
                addLayoutsToJson(node, "ins", rule.getIns());
                addLayoutsToJson(node, "outs", rule.getOuts());
            }
        }
    }

    /**
     * Each side is written under its one-letter key (t, r, b, l), mirroring asLayoutRuleLayout,
     * followed by the edge role when non-empty.
     */
    protected void addLayoutsToJson(ObjectNode node, String field, List<LayoutRule.Layout> layouts) {
        if (layouts != null && !layouts.isEmpty()) {
            ArrayNode arrayNode = node.putArray(field);
            for (LayoutRule.Layout layout : layouts) {
                ObjectNode layoutNode = arrayNode.addObject();
                PaletteJsonUtil.setIfNotNull(layoutNode, "t", Double.valueOf(layout.getTop()));
                PaletteJsonUtil.setIfNotNull(layoutNode, "r", Double.valueOf(layout.getRight()));
                PaletteJsonUtil.setIfNotNull(layoutNode, "b", Double.valueOf(layout.getBottom()));
                PaletteJsonUtil.setIfNotNull(layoutNode, "l", Double.valueOf(layout.getLeft()));

                PaletteJsonUtil.setIfNotEmpty(layoutNode, "edgeRole", layout.getEdgeRole());
            }
        }
    }

    /**
     * Reads "additionalPropertyPackages" as an object keyed by stencil id. Each array value is
     * turned into strings with asText and collected in a HashSet, so {"task":["p1","p2","p1"]}
     * maps "task" to {p1, p2}, with order lost. A stencil whose value is a string rather than an
     * array gets an empty set, since a text node iterates as empty.
     */
    private void addAdditionalPropertyPackages(PaletteModel paletteModel, JsonNode paletteNode) {
        JsonNode additionalPropertyPackagesJsonNode = paletteNode.path("additionalPropertyPackages");
        if (additionalPropertyPackagesJsonNode != null && !additionalPropertyPackagesJsonNode.isNull() && !additionalPropertyPackagesJsonNode.isMissingNode()) {
            Map<String, Set<String>> additionalPropertyPackages = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = additionalPropertyPackagesJsonNode.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> additionalPropertyPackageEntry = fields.next();
                String stencilId = additionalPropertyPackageEntry.getKey();

                Set<String> propertyPackages = new HashSet<>();

                for (JsonNode additionalPropertyPackageJsonNode : additionalPropertyPackageEntry.getValue()) {
                    propertyPackages.add(additionalPropertyPackageJsonNode.asText());
                }

                additionalPropertyPackages.put(stencilId, propertyPackages);
            }

            if (!additionalPropertyPackages.isEmpty()) {
                paletteModel.setAdditionalPropertyPackages(additionalPropertyPackages);
            }
        }
    }

    private void addAdditionalProperties(PaletteModel paletteModel, JsonNode paletteNode) {
        JsonNode additionalPropertiesJsonNodeConfig = paletteNode.path("additionalProperties");
        // Only an object with entries reaches the model. Absent, null or non-object values give
        // fields() no entries, so the map stays empty and is not set.
        if (additionalPropertiesJsonNodeConfig != null && !additionalPropertiesJsonNodeConfig.isNull() && !additionalPropertiesJsonNodeConfig.isMissingNode()) {
            Map<String, List<Property>> additionalProperties = new HashMap<>();
            Iterator<Map.Entry<String, JsonNode>> fields = additionalPropertiesJsonNodeConfig.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> additionalPropertyEntry = fields.next();
                String stencilId = additionalPropertyEntry.getKey();

                // Properties for one stencil are kept in a list in array order. Each is converted
                // by propertyJsonConverter, so they come out the same way as inline stencil
                // properties.
                List<Property> properties = new ArrayList<>();
                for (JsonNode additionalPropertyJsonNode : additionalPropertyEntry.getValue()) {
                    properties.add(propertyJsonConverter.convertToModel(additionalPropertyJsonNode));
                }
                additionalProperties.put(stencilId, properties);
            }

            if (!additionalProperties.isEmpty()) {
                paletteModel.setAdditionalProperties(additionalProperties);
            }
        }
    }

    /**
     * Returns the converter that this instance uses for all property objects in both directions.
     */
    public PropertyJsonConverter getPropertyJsonConverter() {
        return propertyJsonConverter;
    }

    /**
     * Replaces the property converter for later conversions. Models and JSON nodes produced
     * earlier are left unchanged.
     */
    public void setPropertyJsonConverter(PropertyJsonConverter propertyJsonConverter) {
        this.propertyJsonConverter = propertyJsonConverter;
    }

}
