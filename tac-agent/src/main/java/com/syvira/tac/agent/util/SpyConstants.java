/*
 * Upper-case string constants for element inspection: two key names, values that match upper-cased
 * HTML tag names and input types, and the field categories that elements are grouped into. The
 * mapping from values to categories is made elsewhere.
 */
package com.syvira.tac.agent.util;

import org.springframework.stereotype.Component;

@Component
public class SpyConstants {
    
    public final static String ATTRIBUTE_TYPE = "newAttribute";
    
    public final static String TYPE_TYPE = "TYPE";
    public final static String TYPE_TAGNAME = "TAGNAME";
    
    public final static String VALUE_A = "A";
    public final static String VALUE_SELECT = "SELECT";
    public final static String VALUE_BUTTON = "BUTTON";
    public final static String VALUE_IMG = "IMG";
    public final static String VALUE_TEXT = "TEXT";
    public final static String VALUE_TEXTAREA = "TEXTAREA";
    public final static String VALUE_PASSWORD = "PASSWORD";
    public final static String VALUE_EMAIL = "EMAIL";
    public final static String VALUE_SEARCH = "SEARCH";
    public final static String VALUE_NUMBER = "NUMBER";
    public final static String VALUE_DATE = "DATE";
    public final static String VALUE_URL = "URL";
    public final static String VALUE_SUBMIT = "SUBMIT";
    public final static String VALUE_RESET = "RESET";
    public final static String VALUE_RADIO = "RADIO";
    public final static String VALUE_CHECKBOX = "CHECKBOX";
    
    public final static String FIELD_TYPE_LINK = "LINK";
    /**
     * Same string as VALUE_BUTTON, just as the radio and checkbox categories match their VALUE_
     * strings, so a string alone does not show which group it came from.
     */
    public final static String FIELD_TYPE_BUTTON = "BUTTON";
    public final static String FIELD_TYPE_IMAGE = "IMAGE";
    public final static String FIELD_TYPE_DROPDOWN = "DROPDOWN";
    public final static String FIELD_TYPE_TEXTBOX = "TEXTBOX";
    public final static String FIELD_TYPE_RADIO = "RADIO";
    public final static String FIELD_TYPE_CHECKBOX = "CHECKBOX";
    /**
     * The generic element category uses the string "LABEL".
     */
    public final static String FIELD_TYPE_GENERIC_HTML_ELEMENT = "LABEL";
    
}
