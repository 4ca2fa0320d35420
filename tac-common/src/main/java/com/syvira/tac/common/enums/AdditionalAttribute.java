/*
 * Enumerates extra attribute sources, each with a display label and a non-positive id. Two maps
 * filled at class load resolve a label or an id back to a constant. The label doubles as the
 * database key and, through @JsonValue, as the JSON form.
 */
package com.syvira.tac.common.enums;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum AdditionalAttribute implements DatabaseEnumType<AdditionalAttribute, String> {

  NONE("<None>", 0),

  LINKED_ATTRIBUTE("<Linked Attribute>", -1),

  DIALOG_CONTENT("<Dialog Content>", -2),

  ERROR_MESSAGE("<Error Message>", -3),

  BROWSER("<Browser>", -4),

  TAC_PAGE_TITILE("TAC_PAGE_TITLE", -5),

  OTHER("<Other>", -6),

  RESPONSE_CONTENT("<Response Content>", -7),
  RESPONSE_STATUS("<Response Status>", -8),
  RESPONSE_COOKIE("<Response Cookie>", -9),
  RESPONSE_HEADER("<Response Header>", -10),

  NOT_APPLICABLE("N/A", -999);


  private String additionalAttribute;

  private int attributeId;

  private static Map<String, AdditionalAttribute> cachedDataMap = new HashMap<String, AdditionalAttribute>();

  private static Map<Integer, AdditionalAttribute> cachedIdMap = new HashMap<Integer, AdditionalAttribute>();

  static {
    for (AdditionalAttribute obj : AdditionalAttribute.values()) {
      AdditionalAttribute.cachedDataMap.put(obj.additionalAttribute, obj);
      AdditionalAttribute.cachedIdMap.put(obj.attributeId, obj);
    }
  }

  private AdditionalAttribute(String apiType, int attributeId) {
    this.additionalAttribute = apiType;
    this.attributeId = attributeId;
  }

  @JsonValue
  public String getAdditionalAttribute() {
    return this.additionalAttribute;
  }

  public int getAttributeId() {
    return this.attributeId;
  }

  /**
   * A null or unknown id yields null; for example, -8 gives RESPONSE_STATUS.
   */
  public static AdditionalAttribute getAdditionalAttribute(Integer attributeId) {
    return AdditionalAttribute.cachedIdMap.get(attributeId);
  }

  /**
   * Accepts either the exact constant name, such as "BROWSER", or the exact label, such as
   * "<Browser>". Both matches are case-sensitive.
   */
  public static AdditionalAttribute getAdditionalAttribute(String additionalAttribute) {
    AdditionalAttribute ret = null;
    if (additionalAttribute != null) {
      try {
        ret = AdditionalAttribute.valueOf(additionalAttribute);
      } catch (Exception e) {
        ret = AdditionalAttribute.cachedDataMap.get(additionalAttribute);
      }
    }

    return ret;
  }

  @Override
  public String getDBKey() {
    return this.additionalAttribute;
  }

  /**
   * Unlike getAdditionalAttribute(String), only labels resolve here, so "BROWSER" returns null
   * while "<Browser>" returns BROWSER.
   */
  @Override
  public AdditionalAttribute find(String dbValue) {
    return AdditionalAttribute.cachedDataMap.get(dbValue);
  }

  /**
   * The key must resolve, since level is dereferenced directly. "<Response Status>" yields -8, and
   * an unknown key throws NullPointerException.
   */
  public static int getAttributeId(String key) {
    AdditionalAttribute level = AdditionalAttribute.getAdditionalAttribute(key);
    return level.attributeId;
  }

}
