/*
 * BaseStats subtype that carries aggregatedRecordCount, with the stage type passed to the
 * constructor instead of fixed; equality ignores the inherited fields.
 */
package com.syvira.tac.common.common;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public class TransformerStats extends BaseStats {

    long aggregatedRecordCount;

    public TransformerStats(String type) {
        super();
        this.type=type;
    }
}
