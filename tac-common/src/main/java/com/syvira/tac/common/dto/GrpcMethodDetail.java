/*
 * Describes one gRPC method by its name, its request and response strings, and the LineItem lists
 * for each side.
 */
package com.syvira.tac.common.dto;

import java.util.List;

import lombok.Data;

@Data
public class GrpcMethodDetail {

    private String methodName;

    private String request;
    
    private String response;

    private List<LineItem> requestObjects;

    private List<LineItem> responseObjects;
}
