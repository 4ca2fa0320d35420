/*
 * Comparator statistics with match, mismatch, orphan and mismatched-field counts; only the no-arg
 * constructor sets type to "comparator".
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
public class ComparatorStats extends BaseStats {

    long match;
    long misMatch;
    long leftOrphan;
    long rightOrphan;
    long mismatchFields;

    public ComparatorStats() {
        type = "comparator";
    }

}
