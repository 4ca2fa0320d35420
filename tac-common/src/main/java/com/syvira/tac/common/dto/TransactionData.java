/*
 * Lombok @Data builds accessors, equals, hashCode and toString for these transaction fields.
 */
package com.syvira.tac.common.dto;

import lombok.Data;

@Data
public class TransactionData {
    private String transactionName;
    private Integer transactionType;
    private int projectId;
    private Boolean entryInd;
    private boolean projectLevelInd;
    private Integer parentTransId;
    private Integer TransactionId;
}
