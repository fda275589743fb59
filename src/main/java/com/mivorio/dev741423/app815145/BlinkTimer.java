/*
 * Posts a tick on the main looper every 500 ms through a Runnable that posts itself again, until
 * stop removes it.
 */
package com.mivorio.dev741423.app815145;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second until stopped.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeatingTick = new Runnable() {
		public void run() {
			tick.run();
			// The tick runs first, and the next post is queued after it.
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/**
	 * Starting a running timer restarts it, so it never ticks twice as often.
	 */
	public void start() {
		handler.removeCallbacks(repeatingTick);
		// The first tick comes 500 ms after start, not at once.
		handler.postDelayed(repeatingTick, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeatingTick);
	}
}
