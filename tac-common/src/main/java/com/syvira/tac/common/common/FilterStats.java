/*
 * Filter statistics adding a discarded record count; only the no-arg constructor sets type to
 * "filter".
 */
package com.syvira.tac.common.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@ToString(callSuper = false)
public class FilterStats extends BaseStats {

    long discardedRecordCount;

    public FilterStats() {
        type = "filter";
    }

}
