package com.syvira.tac.common.util;

import java.util.Map;

/**
 * Contract for firing HTTP triggers and resolving property values. Both perform methods return an
 * id for the response body, not the body itself. In performHttpTriggers the type parameter T is
 * not bound to any argument, because responseType is fixed to Class<String>. The "original" flag
 * is passed as a String.
 */
public interface TriggerHttp {

    /**
     * Performs an HTTP trigger
     *
     * @param url           URL of the HTTP endpoint
     * @param body          Body to send
     * @param responseType  Class of the expected response body
     * @param parameters    Parameters for property evaluation
     * @return id of the response body
     */
    <T> String performHttpTrigger(String url, Object body, Class<T> responseType, Map<String, Object> parameters);

    /**
     * Performs an HTTP trigger
     *
     * @param url           URL of the HTTP endpoint
     * @param responseType  Class of the expected response body
     * @param parameters    Parameters for property evaluation
     * @return id of the response body
     */
    <T> String performHttpTriggers(String url, Class<String> responseType, Map<String, Object> parameters);

    /**
     * The property values from the parent.
     *
     * @return The parent's property values
     */
    Map<String, Object> parentParameterValue();

    /**
     * Converts an expression used for wait time.
     *
     * @param expression The original expression
     * @return The expression adjusted if needed
     */
    String convertExpressionWaitTime(String expression);

    /**
     * Returns the value of result property.
     *
     * @param responseUUID UUID of the response
     * @param original is it a first attempt
     * @return The <code>propertyValue</code>
     */
    Map<String, String> resultParameterValue(String responseUUID, String original);

}
