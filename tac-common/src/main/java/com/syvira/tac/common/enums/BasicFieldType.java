/*
 * Describes the kinds of UI and HTTP fields a step can target, each with a display value and four
 * flags: exportable, container, exceptionally clickable and having standard default values. At
 * class load every constant is indexed by its name and its display value, in both original and
 * lower case, so getBasicFieldType and isValid accept either spelling case-insensitively. A fixed
 * list marks the types treated as ignorable for attribute parameters.
 */
package com.syvira.tac.common.enums;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Enum BasicFieldType.
 */
public enum BasicFieldType {
 
  TEXTBOX("Text Box", true, false, false, false),
  
  LABEL("Label/Text", false, false, true, true),
  
  DROPDOWN("Dropdown", true, false, false, true),
  
  BUTTON("Button", true, false, false, true),
  
  LINK("Link", true, false, false, true),
  
  CHECKBOX("Check Box", true, false, false, true),
  
  RADIO("Radio", true, false, false, true),
  
  COMBOBOX("Combo Box", true, false, false, false),
  
  PARTIALLINK("Partial Link", true, false, false, true),
  
  ALERT("Alert", true, false, false, false),
  
  COLUMNNAME("Column Name", true, false, false, false),
  
  FRAME("Frame", true, true, false, false),
  
  GRID("Grid", true, true, false, false),
  
  LISTBOX("ListBox", true, false, false, false),
  
  POPUP("Pop Up", true, true, false, false),
  
  TRANSACTION("Transaction", true, true, false, false),
  
  WINDOWDIALOG("Window Dialog", true, true, false, false),
  
  IMAGE("Image", false, false, true, true),
  
  SPECIALATTRIBUTE("Special Attribute", true, false, false, false),
  
  POPUP_MESSAGE("<Popup Content>", false, false, false, false),
  
  LINKED_ATTRIBUTE("<Linked Attribute>", false, false, false, false),
  
  NONE("<None>", false, false, false, false),
  
  HTTP_PARAMETER("Parameter", true, false, false, false),
  
  HTTP_REQUEST_BODY("Request Body", true, false, false, false),
  
  HTTP_COOKIE("Cookie", true, false, false, false),
  
  HTTP_RESPONSE_BODY("Response Body", true, false, false, false),
  
  HTTP_HEADER("Header", true, false, false, false),
  
  HTTP_PATH_VARIABLE("Path Variable", true, false, false, false);
  
  
  private String value;
  
  private boolean isExportable;
  
  /**
   * True for FRAME, GRID, POPUP, TRANSACTION and WINDOWDIALOG.
   */
  private boolean isContainer;
  
  /**
   * True only for LABEL and IMAGE, which are otherwise neither exportable nor containers.
   */
  private boolean exceptionallyClickable;
  
  private boolean hasStandardDefaultValues;
  
  private static Map<String,BasicFieldType> cachedDataMap = new HashMap<String, BasicFieldType>();

  /**
   * Arrays.asList gives a fixed-size list, and membership in it drives
   * isTypeIgnorableForAttributeParameter.
   */
  private static List<BasicFieldType> attributeParameterIgnorableTypes = Arrays.asList(ALERT,FRAME,GRID,WINDOWDIALOG,TRANSACTION);
  
  static {
    for(BasicFieldType basicFieldType : BasicFieldType.values()) {
      BasicFieldType.cachedDataMap.put(basicFieldType.name(), basicFieldType);
      BasicFieldType.cachedDataMap.put(basicFieldType.name().toLowerCase(), basicFieldType);
      
      // Display values are added only when they differ from the name, which avoids a redundant
      // entry.
      if(!basicFieldType.name().equals(basicFieldType.value)) {
        BasicFieldType.cachedDataMap.put(basicFieldType.value, basicFieldType);
        BasicFieldType.cachedDataMap.put(basicFieldType.value.toLowerCase(), basicFieldType);
      }
    }
  }
  
  /**
   * The clickable argument sets exceptionallyClickable.
   */
  private BasicFieldType(String value, boolean isExportable, boolean isContainer, boolean clickable, boolean hasStandardDefaultValues) {
    this.value = value;
    this.isExportable = isExportable;
    this.isContainer = isContainer;
    this.exceptionallyClickable = clickable;
    this.hasStandardDefaultValues = hasStandardDefaultValues;
  }
  
  public boolean isExportable() {
    return this.isExportable;
  }
  
  public boolean isContainer() {
    return this.isContainer;
  }
  
  public boolean isExceptionallyClickable() {
    return this.exceptionallyClickable;
  }
  
  public boolean hasStandardDefaultValues() {
    return this.hasStandardDefaultValues;
  }
  
  public String getValue() {
    return this.value;
  }
  
  /**
   * Gets the basic field type.
   *
   * @param name the name
   * @return the basic field type
   */
  public static BasicFieldType getBasicFieldType(String name) {
    BasicFieldType ret = null;
    
    if (name != null) {
      try {
        // Upper-casing lets "checkbox" match CHECKBOX directly. A display value such as "Check
        // Box" fails valueOf and is found as "check box" in the map, and "<None>" resolves to NONE
        // the same way.
        ret = BasicFieldType.valueOf(name.toUpperCase());
      } catch(Exception e) {
        ret = BasicFieldType.cachedDataMap.get(name.toLowerCase());
      }
    }

     return ret;
  }
  
  /**
   * True whenever getBasicFieldType resolves the name; null or unknown text is invalid.
   */
  public static boolean isValid(String name){
    
    return BasicFieldType.getBasicFieldType(name) != null;
    
  }
  
  /**
   * Tests membership in the fixed list, so GRID returns true and TEXTBOX returns false.
   */
  public boolean isTypeIgnorableForAttributeParameter() {
    return BasicFieldType.attributeParameterIgnorableTypes.contains(this);
  }
  
}
