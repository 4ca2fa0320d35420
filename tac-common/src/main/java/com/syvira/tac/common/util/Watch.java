/*
 * Measures wall-clock milliseconds between start and stop.
 */
package com.syvira.tac.common.util;

public class Watch {
	long	startTime		= 0;
	long	endTime			= 0;
	long	elapsedTime		= -1;

	public Watch() {
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void stop() {
		endTime = System.currentTimeMillis();
	}

	public long getElapsedTime() {
		// Computed on the first call and cached, so start and stop must come first; later restarts
		// leave it unchanged.
		if (elapsedTime == -1) {
			elapsedTime = endTime - startTime;
		}
		return elapsedTime;
	}

    public long getDifference(long time) {
		if (time < 0) {
			return 0;
		}
		// E.g. a 5000 ms limit with 1200 elapsed leaves 3800; an overrun gives 0.
		long	remaining	= time - getElapsedTime();
		return (remaining < 0 ? 0 : remaining);
    }
}
