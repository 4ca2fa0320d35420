/*
 * Carries timing figures for one run detail: total and running time, a counter, and per-key
 * waiting statistics, with Lombok's @Data supplying accessors, equality and toString.
 */
package com.syvira.tac.common.dto;

import java.util.Map;

import lombok.Data;

@Data
public class PerformanceTrackerDTO {
    private int runDetailId;
    private String name;
    private long totalTime;
    private long runningTime;
    private long counter;
    /**
     * Each entry pairs a waiting time with a times count under a string key.
     */
    private Map<String, InOutStat> inOutStats;

    @Data
    public static class InOutStat {
        private long waitingTime;
        private long times;

        public InOutStat(long waitingTime, long times){
            this.waitingTime = waitingTime;
            this.times = times;
        }

        public InOutStat() {

        }
    }
}
