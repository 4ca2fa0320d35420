/*
 * Describes supported browsers with a short code, a display name, an optional related browser, an
 * executable base name and a Mac application name. Lookup by enum name, code or display name runs
 * through two lower-cased maps built at class load. getExecutable adds the Windows suffix.
 */
package com.syvira.tac.common.enums;

import com.syvira.tac.common.util.CommonUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * The Enum Browser.
 */
public enum Browser {
  
  IE("IE", "Internet Explorer", null, "iexplore", null),

  CHROME("CHROME", "Chrome", null, "chrome", "Google Chrome"),
  
  FIREFOX("FF", "FireFox", null, "firefox", "Firefox"),
  
  EDGE("EDGE", "Edge (Chromium)", null, "msedge", "Microsoft Edge"),
  
  SAFARI("SAFARI", "Safari",null, null, "Safari");
  
    
  private String code;
  
  private String name;
  
  private Browser relatedBrowser;
  
  private String executable;
  
  private String macAppName;

  private static Map<String,Browser> cachedDataMap = new HashMap<String,Browser>();
  
  private static Map<String,Browser> cachedNameDataMap = new HashMap<>();

  static {
    
    // The mutual CHROME and EDGE link is set here because one constant's constructor would
    // otherwise refer to a constant not yet created.
    EDGE.relatedBrowser =  Browser.CHROME;
    
    CHROME.relatedBrowser = Browser.EDGE;
    
    for(Browser obj : Browser.values()) {
      Browser.cachedDataMap.put(obj.code.toLowerCase(), obj);
      Browser.cachedNameDataMap.put(obj.name.toLowerCase(), obj);
    }
  }
    
  private Browser(String code, String name, Browser relatedBrowser, String executable, String macAppName) {
    this.code = code;
    this.name = name;
    this.relatedBrowser = relatedBrowser;
    this.executable = executable;
    this.macAppName = macAppName;
  }
  
  /**
   * Gets the browser.
   *
   * @param browserCodeOrName the code or the name
   * @return the browser
   */
  public static Browser getBrowser(String browserCodeOrName) {
    Browser ret = null;
    
    if (browserCodeOrName != null) {
      try {
        // Tries the enum name, then the code, then the display name, all case-insensitive. "ff"
        // finds FIREFOX by code, and "Edge (Chromium)" finds EDGE by name.
        ret = Browser.valueOf(browserCodeOrName.toUpperCase());
      } catch(Exception e) {
        ret = Browser.cachedDataMap.get(browserCodeOrName.toLowerCase());
        if(ret == null) {
          ret = Browser.cachedNameDataMap.get(browserCodeOrName.toLowerCase());
        }
      }
    }

     return ret;
  }

  /**
   * Gets the code.
   *
   * @return the code
   */
  public String getCode() {
    return code;
  }

  /**
   * Sets the code.
   *
   * @param code the new code
   */
  public void setCode(String code) {
    // This changes the shared constant for the whole JVM, while the lookup maps keep the code
    // indexed at class load.
    this.code = code;
  }

  /**
   * Gets the name.
   *
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * Sets the name.
   *
   * @param name the new name
   */
  public void setName(String name) {
    this.name = name;
  }

  public Browser getRelatedBrowser() {
    return relatedBrowser;
  }

  public void setRelatedBrowser(Browser relatedBrowser) {
    this.relatedBrowser = relatedBrowser;
  }

  public String getExecutable() {
    // When CommonUtility.isWindows() is true, the base name gets ".exe", so CHROME gives
    // "chrome.exe". Elsewhere the base name is returned as is.
    if(CommonUtility.isWindows()) {
      return this.executable+".exe";
    }
    return this.executable;
  }

  public String getMacAppName() {
    return macAppName;
  }
}
