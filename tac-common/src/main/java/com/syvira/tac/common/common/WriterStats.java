/*
 * BaseStats subtype for the writer stage, typed "writer", that adds failureRecordCount; equals and
 * hashCode skip the inherited fields.
 */
package com.syvira.tac.common.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class WriterStats extends BaseStats {
    long failureRecordCount;

    public WriterStats() {
        super();
        this.type="writer";
    }
}
