/*
 * Request-tree node naming a container and an item, with an ordered list of child ApiRequestObj
 * nodes that addText appends to; Lombok @Data generates the accessors.
 */
package com.syvira.tac.common.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class ApiContainerObject implements ApiRequestObj {
    String containerName;
    String itemName;
    List<ApiRequestObj> texts;
    public ApiContainerObject(String containerName, String itemName) {
        this.containerName = containerName;
        this.itemName = itemName;
        this.texts = new ArrayList<>();
    }
    /**
     * Stores the given list itself, so addText also changes the caller's list.
     */
    public ApiContainerObject(String containerName, String itemName, List<ApiRequestObj> containerTexts) {
        this.containerName = containerName;
        this.itemName = itemName;
        this.texts = containerTexts;
    }
    public void addText(ApiRequestObj text) {
        texts.add(text);
    }
}
