/*
 * Pairs a run execution and run detail with a step status and error message; Lombok supplies a
 * builder and both constructors.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.TestStepStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class RunDetailStatus {
    private int runExecutionId;
    private int runDetailId;
    private TestStepStatus status;
    private String errorMessage;
}
