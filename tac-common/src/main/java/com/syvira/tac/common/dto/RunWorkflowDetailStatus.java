/*
 * Lombok data holder that pairs a run execution id and a run workflow detail id with one step
 * status value.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.TestStepStatus;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class RunWorkflowDetailStatus {
    private int runExecutionId;
    private int runWorkflowDetailId;
    private TestStepStatus status;
}
