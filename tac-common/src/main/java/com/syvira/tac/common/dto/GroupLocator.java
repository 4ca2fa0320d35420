/*
 * Splits a list of FieldDetail locators into independent, action and dependent groups. The
 * constructor turns a null list into an empty one, runs process on it, and then keeps that same
 * list as allLocators. process upper-cases each entry's type and checks it against two fixed type
 * lists. Entries that match neither list get a rank, go into dependents, and are then sorted by
 * ascending rank. If nothing ends up in independents, a default XPath locator is added there.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@EqualsAndHashCode
public class GroupLocator {
    /**
     * Types are compared after upper-casing, so "Xpath" and "XPATH" both match this list.
     */
    private static List<String> independentFieldTypes = Arrays.asList("ID", "CSSSELECTOR", "XPATH", "NAME",
            "CLASS", "TAGNAME", "HREF", "TEXT", "SRC", "TYPE", "URL", "BROWSER", "CONTENT", "INNERTEXT", "VALUE");
    private List<String> actionFieldTypes = Arrays.asList("TAC:DISABLEMOUSE", "TAC:FOCUS", "TAC:REPLAYTYPE");

 private List<FieldDetail> dependents = new ArrayList<>();
 private List<FieldDetail> independents = new ArrayList<>();
 @Getter
 private List<FieldDetail> actionLocators = new ArrayList<>();
 @Getter
 private List<FieldDetail> allLocators = new ArrayList<>();

    public GroupLocator(List<FieldDetail> locators) {
        // A null argument becomes an empty list, so process still runs and still adds the default
        // locator.
        locators = locators == null ? new ArrayList<>() : locators;
        this.process(locators);
        // This is the caller's list itself, so the default locator that process may add to
        // independents is not in it.
        allLocators = locators;
    }

    /**
     * The groups are appended to and never cleared, so a second call adds to the results of the
     * first.
     */
    public void process(List<FieldDetail> locators) {
        locators.forEach(locator -> {
            String type = locator.getType().toUpperCase();
            if (type.equals("CONTENT") && !locator.getRegexInd()) {
                this.independents.add(locator);
            } else if (independentFieldTypes.contains(type)) {
                this.independents.add(locator);
            } else if (actionFieldTypes.contains(type)) {
                this.actionLocators.add(locator);
            } else {
                if (type.equals("INNERTEXT")) {
                    locator.setRank(1);
                } else if (type.equals("CONTENT")) {
                    locator.setRank(2);
                } else {
                    locator.setRank(3);
                }

                this.dependents.add(locator);
            }
        });
        // Fall back to matching any element when no independent locator was given
        if (this.independents.isEmpty()) {
            this.independents.add(this.generateDefaultFieldDetail());
        }

        if (!this.dependents.isEmpty()) {
            // Sorts dependents by ascending rank: ranks 3, 1, 2 become 1, 2, 3.
            Collections.sort(this.dependents, (o1, o2) -> o1.getRank().compareTo(o2.getRank()));
        }

    }

    private FieldDetail generateDefaultFieldDetail() {
        FieldDetail attributeField = new FieldDetail();
        attributeField.setRegexInd(false);
        // The type is stored as "Xpath"; anything that upper-cases it, as process does, sees
        // XPATH.
        attributeField.setType("Xpath");
        attributeField.setValue("//*");
        attributeField.setTranslateInd(false);
        return attributeField;
    }
}
