/*
 * Times named actions with Apache StopWatch instances and adds externally reported millisecond
 * totals per action. stopAllWatchesAndStart keeps at most one watch running, so elapsed time goes
 * to the current action only. getWatchTimelines stops every watch and merges its time with the
 * added totals. Both maps are shared mutable state, which reset clears.
 */
package com.syvira.tac.framework.common.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.StopWatch;
import org.springframework.stereotype.Component;

/**
 * The Class WatchUtil.
 */
@Component
public class WatchUtil {

    /** The watches. */
    private Map<String, StopWatch> watches = new HashMap<String, StopWatch>();

    /** The watch additional times. */
    private Map<String, Long> watchAdditionalTimes = new HashMap<String, Long>();

    /**
     * Reset.
     */
    public void reset() {
        watches.clear();
        watchAdditionalTimes.clear();
    }

    /**
     * Stop all watches and start.
     *
     * @param watchToStart the watch to start
     */
    public void stopAllWatchesAndStart(String watchToStart) {
        // A watch is created the first time an action name is started.
        if (!watches.containsKey(watchToStart)) {
            watches.put(watchToStart, new StopWatch());
        }
        for (Map.Entry<String, StopWatch> entry : watches.entrySet()) {
            StopWatch sw = entry.getValue();
            if (entry.getKey().equals(watchToStart)) {
                // A suspended watch resumes and keeps its earlier time. A stopped or never-started
                // watch is reset and restarted, which discards any earlier time. A running watch
                // is left as is.
                if (sw.isSuspended()) {
                    sw.resume();
                } else if (!sw.isStarted()) {
                    sw.reset();
                    sw.start();
                }
            } else if (!sw.isSuspended() && sw.isStarted()) {
                // Every other running watch is suspended, so only the chosen action accumulates
                // time.
                sw.suspend();
            }
        }
    }

    /**
     * Adds the to watch.
     *
     * @param action the action
     * @param timeInMillis the time in millis
     */
    public void addToWatch(String action, Long timeInMillis) {

        if (action == null || action.trim().isEmpty()) {
            // invalid action
            return;
        }
        // Null or zero adds nothing. Negative values are not filtered out and lower the total.
        if (timeInMillis == null || timeInMillis == 0) {
            // nothing to add
            return;
        }

        long timeInMs = timeInMillis;

        if (!watchAdditionalTimes.containsKey(action)) {
            watchAdditionalTimes.put(action, timeInMs);
        } else {
            // Repeated calls accumulate, e.g. 200 then 300 gives 500.
            long newVal = watchAdditionalTimes.get(action) + timeInMs;
            watchAdditionalTimes.put(action, (long) newVal);
        }

    }

    /**
     * Gets the watch timelines.
     *
     * @return the watch timelines
     */
    public Map<String, Long> getWatchTimelines() {

        Map<String, Long> watchTimelines = new HashMap<String, Long>();

        for (Map.Entry<String, Long> entry : watchAdditionalTimes.entrySet()) {
            watchTimelines.put(entry.getKey(), entry.getValue());
        }

        for (Map.Entry<String, StopWatch> entry : watches.entrySet()) {
            String action = entry.getKey();
            StopWatch sw = entry.getValue();
            if (!sw.isStopped()) {
                // The watch is stopped so its time is fixed. Once stopped, a later start of the
                // same action begins again from zero.
                sw.stop();
            }
            if (!watchTimelines.containsKey(action)) {
                watchTimelines.put(action, sw.getTime());
            } else {
                // Watched time is added to any reported time for the same action, e.g. 500
                // reported plus 1200 watched gives 1700.
                long newVal = watchTimelines.get(action) + sw.getTime();
                watchTimelines.put(action, newVal);
            }
        }

        return watchTimelines;
    }
}
