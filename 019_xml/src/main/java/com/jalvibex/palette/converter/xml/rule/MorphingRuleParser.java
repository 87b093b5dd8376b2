/*
 * Builds a MorphingRule only from attributes of the current start element. role is read as text,
 * base-morphs through the set-valued helper, shortcut-menu-group-index through the integer helper,
 * and preserve-bounds and show-in-shape-menu through the boolean helper.
 */
package com.jalvibex.palette.converter.xml.rule;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.PaletteXmlUtil;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.rule.MorphingRule;

import javax.xml.stream.XMLStreamReader;

public class MorphingRuleParser implements Parser<MorphingRule> {

    protected static final String BASE_MORPHS = "base-morphs";
    protected static final String SHORTCUT_MENU_GROUP_INDEX = "shortcut-menu-group-index";
    protected static final String PRESERVE_BOUNDS = "preserve-bounds";
    protected static final String SHOW_IN_SHAPE_MENU = "show-in-shape-menu";

    @Override
    public MorphingRule parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) {

        // No events are consumed here. Inside RulesParser.parseRules, that loop meets the
        // morphing-rule end tag and ignores it, because it is not the group's end tag.
        MorphingRule morphingRule = new MorphingRule();

        PaletteXmlUtil.applyAttributeIfNotEmpty(xtr, "role", morphingRule::setRole);
        PaletteXmlUtil.applySetAttributeIfNotEmpty(xtr, BASE_MORPHS, morphingRule::setBaseMorphs);
        PaletteXmlUtil.applyAttributeIfInteger(xtr, SHORTCUT_MENU_GROUP_INDEX, morphingRule::setShortcutMenuGroupIndex);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, PRESERVE_BOUNDS, morphingRule::setPreserveBounds);
        PaletteXmlUtil.applyAttributeIfBoolean(xtr, SHOW_IN_SHAPE_MENU, morphingRule::setShowInShapeMenu);

        return morphingRule;
    }
}
