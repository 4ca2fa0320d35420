/*
 * Lombok data holder for a language, an attribute, an expected value, retry settings and a secret
 * flag.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class DetermineLanguageValidationDTO {
    private Retry retry;
    private String language;
    private Integer attribute;
    private String expectedValue;
    private boolean secretValueInd;


}
