package com.syvira.tac.common.enums;

public enum DownloadMonitorStatus {

    /**
     * ordinal() follows this declaration order.
     */
    MONITOR, INITIATED, AGENT_TO_DECIDE;

}
