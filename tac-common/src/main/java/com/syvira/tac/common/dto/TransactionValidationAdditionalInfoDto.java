/*
 * Lombok data holder for optional validation settings, such as conditions, a cookie name, a
 * screenshot, saved HTML and status parameters; Jackson skips unknown JSON properties when reading
 * it.
 */
package com.syvira.tac.common.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import lombok.Data;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
public class TransactionValidationAdditionalInfoDto {
    private String preProcessActualValue;
    private Map<String, List<String>> variables;
    private String validationCondition;
    private String condition;
    private String otherAttributePath;
    private String cookieName;
    private CaptureScreenshot screenshot;
    private SaveHTMLDto savehtml;
    private String validationStatusParameter;
    private String validationFailureReasonParameter;
}
