/*
 * Request-tree node holding a condition string and an ordered list of child ApiRequestObj nodes
 * that addText appends to; Lombok @Data generates accessors, equals and hashCode.
 */
package com.syvira.tac.common.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ApiConditionObject implements ApiRequestObj {
    String condition;
    List<ApiRequestObj> texts;
    public ApiConditionObject(String condition) {
        this.condition = condition;
        this.texts = new ArrayList<>();
    }
    /**
     * Keeps the caller's list rather than a copy.
     */
    public ApiConditionObject(String condition, List<ApiRequestObj> nestedConditionTexts) {
        this.condition = condition;
        this.texts = nestedConditionTexts;
    }
    public void addText(ApiRequestObj text) {
        texts.add(text);
    }
}
