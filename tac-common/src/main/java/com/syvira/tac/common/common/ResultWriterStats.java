/*
 * BaseStats subtype for result writing, typed "resultwriter", that adds failureRecordCount; equals
 * and hashCode ignore the inherited fields.
 */
package com.syvira.tac.common.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
@AllArgsConstructor
public class ResultWriterStats extends BaseStats {
    long failureRecordCount;

    public ResultWriterStats() {
        super();
        this.type="resultwriter";
    }
}
