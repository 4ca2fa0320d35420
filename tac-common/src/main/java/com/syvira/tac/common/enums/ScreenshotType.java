package com.syvira.tac.common.enums;

/**
 * ScreenshotType is a enum that holds information about how a screenshot was taken
 * (SCREEN - whole screen, PAGE - selected page, ELEMENT - selected element).
 * 
 */
public enum ScreenshotType
{
    SCREEN("Screen"),
    PAGE("Page"),
    ELEMENT("Element");
    
    /**
     * Display name only. valueOf takes the upper-case constant name, not this.
     */
    private final String typeName;
    
    private ScreenshotType(String typeName)
    {
        this.typeName = typeName;
    }
    
    /**
     * Returns a name for the type of this ScreenshotType.
     * 
     * @return typeName, the friendly name for this type
     */
    public String getTypeName()
    {
        return this.typeName;
    }
}
