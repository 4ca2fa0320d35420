/*
 * Holds page, size, sort and filter conditions for listing results.
 */
package com.syvira.tac.common.dto;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class ResultConditionDTO {
    int page;
    int size;
    String sortBy;
    List<Map<String, String>> filter;
    /**
     * Boxed, so it may be null.
     */
    Boolean ascending;
}
