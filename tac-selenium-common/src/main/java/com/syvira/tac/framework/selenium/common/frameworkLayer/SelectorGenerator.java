/*
 * Builds XPath strings from a live element or from lists of tag or attribute names.
 * generateRelativeXPath tries id, then name, then class, then visible text, and returns at the
 * first one that is present and non-empty. If none of these apply, it falls back to the element's
 * position among same-tag siblings. Values are quoted through xpathLiteral so embedded quotes do
 * not break the expression.
 */
package com.syvira.tac.framework.selenium.common.frameworkLayer;

import java.util.List;
import java.util.stream.Collectors;

import org.openqa.selenium.By;
import org.openqa.selenium.WebElement;
import org.springframework.stereotype.Component;

@Component
public class SelectorGenerator {

    public String generateRelativeXPath(WebElement element) {
        String tagName = element.getTagName();
        String xpath = "//" + tagName;

        // Check if the element has an ID attribute
        String id = element.getAttribute("id");
        if (id != null && !id.isEmpty()) {
            xpath += "[@id=" + xpathLiteral(id) + "]";
            return xpath;
        }

        // If ID is not present, check for the name attribute
        String name = element.getAttribute("name");
        if (name != null && !name.isEmpty()) {
            xpath += "[@name=" + xpathLiteral(name) + "]";
            return xpath;
        }

        // If name is not present, check for class attribute
        String className = element.getAttribute("class");
        if (className != null && !className.isEmpty()) {
            // The whole class attribute is matched as one substring, so a multi-class value such
            // as "btn primary" must appear in that order.
            xpath += "[contains(@class, " + xpathLiteral(className) + ")]";
            return xpath;
        }

        // If class is not present, use text
        String text = element.getText();
        if (text != null && !text.isEmpty()) {
            // Text is trimmed and runs of whitespace collapse to single spaces to match
            // normalize-space, so "  Save   all " becomes "Save all".
            xpath += "[normalize-space(.)=" + xpathLiteral(text.trim().replaceAll("\\s+", " ")) + "]";
            return xpath;
        }

        // If none of the above, use index-based XPath
        int index = getIndex(element);
        xpath += "[" + index + "]";
        return xpath;
    }

    public By generateReconsileTagXpath(List<String> tagList) {
        // Builds a union of descendant searches; for example, ["input", "select"] gives "//input |
        // //select".
        String tagsXpath = tagList.stream().map(tagName -> "//" + tagName).collect(Collectors.joining(" | "));
        return By.xpath(tagsXpath);
    }

    public By generateReconsilePropertyXpath(List<String> propertyList) {
        String propertyXpath = propertyList.stream().map(tagName -> "//*[@" + tagName + "]")
                .collect(Collectors.joining(" | "));
        return By.xpath(propertyXpath);
    }

    /**
     * Uses single quotes unless the value contains one, then double quotes. When both kinds
     * appear, the value is split at each single quote and rebuilt with concat, so It's "x" becomes
     * concat('It',"'",'s "x"').
     */
    private static String xpathLiteral(String value) {
        if (!value.contains("'")) {
            return "'" + value + "'";
        }
        if (!value.contains("\"")) {
            return "\"" + value + "\"";
        }
        return "concat('" + value.replace("'", "',\"'\",'") + "')";
    }

    /**
     * Counts only siblings with the same tag, 1-based in document order, as XPath's positional
     * predicate does; the second div among a parent's children returns 2.
     */
    private int getIndex(WebElement element) {
        int index = 1;
        WebElement parent = element.findElement(By.xpath(".."));
        List<WebElement> siblings = parent.findElements(By.xpath("./*"));
        for (WebElement sibling : siblings) {
            if (sibling.getTagName().equals(element.getTagName())) {
                if (sibling.equals(element)) {
                    return index;
                }
                index++;
            }
        }
        return index;
    }
}
