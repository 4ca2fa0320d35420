/*
 * Lombok data holder tying a test run detail ID to request and response text.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class ApiResponseDTO {
    private int testRunDetailID;
    private String responseData;
    private String requestData;
    private ApiRequestResponseDTO requestResponseDTO;
}
