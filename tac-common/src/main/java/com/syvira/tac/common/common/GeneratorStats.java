/*
 * Generator statistics with no fields of their own; the constructor sets type to "generator".
 */
package com.syvira.tac.common.common;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = false)
public class GeneratorStats extends BaseStats {

    public GeneratorStats() {
        type = "generator";
    }
}
