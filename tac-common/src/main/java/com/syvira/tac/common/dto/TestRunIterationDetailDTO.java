/*
 * Pairs a test run iteration number with an asset iteration number, both zero by default.
 */
package com.syvira.tac.common.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode
@NoArgsConstructor
@Data
public class TestRunIterationDetailDTO {
	int testRunIteration;
	int testRunAssetIteration;
}
