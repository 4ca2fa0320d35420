/*
 * Round-trips each BaseStats subtype through Jackson inside a StatsDTO. The read-back object must
 * have the same concrete class, which Jackson can only produce if type information is written for
 * the stats field.
 */
package com.syvira.tac.common.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.syvira.tac.common.dto.StatsDTO;

import org.junit.jupiter.api.Test;

class BaseStatsTest {

	@Test
	void writerStatsOfEachKindAreReadBackAsTheirOwnClass() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		for (BaseStats stats : new BaseStats[] { new ResultWriterStats(), new WriterStats() }) {
			StatsDTO sent = new StatsDTO();
			sent.setStats(stats);

			StatsDTO read = mapper.readValue(mapper.writeValueAsString(sent), StatsDTO.class);

			assertEquals(stats.getClass(), read.getStats().getClass());
		}
	}
}
