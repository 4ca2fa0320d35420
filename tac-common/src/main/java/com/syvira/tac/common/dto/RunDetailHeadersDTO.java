/*
 * Describes one column of a run detail: its source and target names, positions and formats, plus
 * flags marking key, difference, ignored and result columns.
 */
package com.syvira.tac.common.dto;

import com.syvira.tac.common.enums.DataType;

import lombok.Data;

@Data
public class RunDetailHeadersDTO {
    private boolean pk;
    private boolean diff;
    private String name;
    private DataType type;
    private boolean ignored;
    private boolean resultInd;
    private String sourceName;
    private String targetName;
    private int index;
    private int sourceIndex;
    private int targetIndex;
    private String sourceFormat;
    private String targetFormat;
    private int size;
}
