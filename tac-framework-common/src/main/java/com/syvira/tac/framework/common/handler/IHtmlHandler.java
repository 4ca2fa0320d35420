package com.syvira.tac.framework.common.handler;

/**
 * The exact form of comparisionType is left to each implementation and is not checked here.
 */
public interface IHtmlHandler {

    /** THIS METHOD WILL ALLOWS TO GET AND SAVE THE HTML SOURCE AS A FILE BASED ON THE PROVIDED PATH AND COMPARISION TO BE DONE
     * @param path - path where the file needs to be saved
     * @param comparisionType - pair of string describes how hmtl source as actual and as expected
     */
    public void saveHtmlContent(String path, String comparisionType);
    
}
