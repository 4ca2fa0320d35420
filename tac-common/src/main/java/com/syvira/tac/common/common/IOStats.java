/*
 * Record count, waiting count and wait time for one named input or output of a stats object, with
 * names mapped like BaseStats.
 */
package com.syvira.tac.common.common;

import com.fasterxml.jackson.databind.annotation.JsonNaming;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = false)
@JsonNaming(StatsPrefixStrategy.class)
public class IOStats {

    protected long recordCount;
    protected long waitingCount;
    protected long waitTime;

}
