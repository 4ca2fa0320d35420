/*
 * Wraps a BaseStats value with a free-form details map; Lombok supplies accessors.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.common.BaseStats;

import java.util.Map;
import java.util.Objects;

import lombok.Data;

@Data
public class StatsDTO {

	private BaseStats stats;
	private Map<String, Object> details;

	public StatsDTO() {
		super();
	}

	/**
	 * Equality and hashing use only stats, so instances differing only in details are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StatsDTO)) {
			return false;
		}
		StatsDTO other = (StatsDTO) obj;
		return Objects.equals(stats, other.stats);
	}

	@Override
	public int hashCode() {
		return Objects.hash(stats);
	}
}
