package com.syvira.tac.framework.common.handler;

import com.syvira.tac.common.dto.Attribute;

import java.io.File;

/**
 * The returned File is how callers reach the saved image; its location comes from path and
 * filename.
 */
public interface IScreenshotHandler {

    /** WILL ALLOW TO TAKE AND SAVE THE SCREENSHOT OF THE CURRENT SCREEN WITHIN THE CONFIGURATION OF THE SPECIFIED PATH AND FILENAME AND ATTRIBUTE
     * @param path - path where the file needs to be saved
     * @param filename - filename to be given for the saved file
     * @param value - if the needs screenshot of particular attribute specify the name here
     * @return file object for referring saved screenshot
     */
    public File saveScreenshot(String path, String filename, Attribute value);
    
}
