/*
 * Reads a rules element into a Rules object by dispatching each group element to a shared list
 * reader with the matching per-rule parser. parse watches for the five group names and passes each
 * one to parseRules. parseRules collects one result per single-rule element until the group's end
 * tag. The per-rule parsers are held in fields that the setters can replace, so any of them can be
 * swapped before parse runs.
 */
package com.jalvibex.palette.converter.xml.rule;

import com.jalvibex.palette.converter.xml.PaletteXmlConverter;
import com.jalvibex.palette.converter.xml.Parser;
import com.jalvibex.palette.model.rule.CardinalityRule;
import com.jalvibex.palette.model.rule.ConnectionRule;
import com.jalvibex.palette.model.rule.ContainmentRule;
import com.jalvibex.palette.model.rule.LayoutRule;
import com.jalvibex.palette.model.rule.MorphingRule;
import com.jalvibex.palette.model.rule.Rules;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class RulesParser implements Parser<Rules> {

    /**
     * These are the defaults used by parse. Each must return at or before its own rule element's
     * end tag, or parseRules would lose its place in the group.
     */
    protected Parser<CardinalityRule> cardinalityRuleParser = new CardinalityRuleParser();
    protected Parser<ConnectionRule> connectionRuleParser = new ConnectionRuleParser();
    protected Parser<ContainmentRule> containmentRuleParser = new ContainmentRuleParser();
    protected Parser<MorphingRule> morphingRuleParser = new MorphingRuleParser();
    protected Parser<LayoutRule> layoutRuleParser = new LayoutRuleParser();

    @Override
    public Rules parse(XMLStreamReader xtr, PaletteXmlConverter paletteXmlConverter) throws XMLStreamException {
        boolean doneWithRules = false;
        Rules rules = new Rules();

        // Group elements may come in any order or be absent. A missing group leaves its Rules
        // setter uncalled, while an empty group sets an empty list. The loop also stops if input
        // ends before the rules end tag.
        while (!doneWithRules && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                String localName = xtr.getLocalName();

                if ("cardinality-rules".equals(localName)) {
                    // Example: for <cardinality-rules><cardinality-rule
                    // role="a"/><cardinality-rule role="b"/></cardinality-rules>, parseRules calls
                    // the cardinality parser twice and returns a list of two rules in document
                    // order.
                    rules.setCardinalityRules(parseRules(xtr, "cardinality-rules", "cardinality-rule", cardinalityRuleParser,
                        paletteXmlConverter));

                } else if ("connection-rules".equals(localName)) {
                    rules.setConnectionRules(parseRules(xtr, "connection-rules", "connection-rule", connectionRuleParser,
                        paletteXmlConverter));

                } else if ("containment-rules".equals(localName)) {
                    rules.setContainmentRules(parseRules(xtr, "containment-rules", "containment-rule", containmentRuleParser,
                        paletteXmlConverter));

                } else if ("morphing-rules".equals(localName)) {
                    rules.setMorphingRules(parseRules(xtr, "morphing-rules", "morphing-rule", morphingRuleParser, paletteXmlConverter));

                } else if ("layout-rules".equals(localName)) {
                    rules.setLayoutRules(parseRules(xtr, "layout-rules", "layout-rule", layoutRuleParser, paletteXmlConverter));
                }

            } else if (xtr.isEndElement() && "rules".equals(xtr.getLocalName())) {
                doneWithRules = true;
            }
        }

        return rules;
    }

    /**
     * Generic over the rule type. The group name says where to stop and the single-rule name says
     * what to parse; anything else inside the group is skipped.
     */
    protected <T> List<T> parseRules(XMLStreamReader xtr, String rulesGroupName, String singleRuleName, Parser<T> parser,
        PaletteXmlConverter paletteXmlConverter)
        throws XMLStreamException {
        boolean doneWithRulesGroup = false;
        List<T> rules = new ArrayList<>();

        while (!doneWithRulesGroup && xtr.hasNext()) {
            xtr.next();
            if (xtr.isStartElement()) {
                if (singleRuleName.equals(xtr.getLocalName())) {
                    // The parser is handed the reader on the rule's start tag and returns at or
                    // before that rule's end tag, and the next loop step carries on from there.
                    rules.add(parser.parse(xtr, paletteXmlConverter));
                }
            } else if (xtr.isEndElement() && rulesGroupName.equals(xtr.getLocalName())) {
                doneWithRulesGroup = true;
            }
        }

        return rules;
    }

    /**
     * A parser set through these setters is used by every later parse call on this instance.
     */
    public Parser<CardinalityRule> getCardinalityRuleParser() {
        return cardinalityRuleParser;
    }

    public void setCardinalityRuleParser(Parser<CardinalityRule> cardinalityRuleParser) {
        this.cardinalityRuleParser = cardinalityRuleParser;
    }

    public Parser<ConnectionRule> getConnectionRuleParser() {
        return connectionRuleParser;
    }

    public void setConnectionRuleParser(Parser<ConnectionRule> connectionRuleParser) {
        this.connectionRuleParser = connectionRuleParser;
    }

    public Parser<ContainmentRule> getContainmentRuleParser() {
        return containmentRuleParser;
    }

    public void setContainmentRuleParser(Parser<ContainmentRule> containmentRuleParser) {
        this.containmentRuleParser = containmentRuleParser;
    }

    public Parser<MorphingRule> getMorphingRuleParser() {
        return morphingRuleParser;
    }

    public void setMorphingRuleParser(Parser<MorphingRule> morphingRuleParser) {
        this.morphingRuleParser = morphingRuleParser;
    }

    public Parser<LayoutRule> getLayoutRuleParser() {
        return layoutRuleParser;
    }

    public void setLayoutRuleParser(Parser<LayoutRule> layoutRuleParser) {
        this.layoutRuleParser = layoutRuleParser;
    }
}
