/*
 * Holds a gRPC service's name and package, with its methods kept both as plain names and as
 * GrpcMethodDetail entries.
 */
package com.syvira.tac.common.dto;

import java.util.List;

import lombok.Data;

@Data
public class GrpcFieldDetail {
    private String serviceName;
    private String packageName;
    private List<String> methodNames;
    private List<GrpcMethodDetail> methodDetails;
}
