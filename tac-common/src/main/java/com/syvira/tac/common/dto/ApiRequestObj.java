/*
 * Common contract for request-tree nodes, letting any node accept a child through addText.
 */
package com.syvira.tac.common.dto;

public interface ApiRequestObj {
    void addText(ApiRequestObj input);
}
