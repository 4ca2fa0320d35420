/*
 * Carries a project id together with gRPC file paths and a source directory.
 */
package com.syvira.tac.common.dto;

import java.nio.file.Path;
import java.util.List;

import lombok.Data;

@Data
public class GrpcFilesDTO {

    Integer projectId;

    List<Path> grpcFilesPath;

    Path sourceDirectory;

}
