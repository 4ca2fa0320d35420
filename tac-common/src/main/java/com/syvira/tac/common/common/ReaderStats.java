/*
 * Stats record for the reader stage, with its BaseStats type fixed to "reader".
 */
package com.syvira.tac.common.common;

import lombok.Data;

@Data
public class ReaderStats extends BaseStats {


    public ReaderStats() {
        super();
        this.type="reader";
    }
}
