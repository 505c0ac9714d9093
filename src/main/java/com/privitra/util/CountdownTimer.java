package com.privitra.util;

/**
 * Calls callback.onTimeout() on its own thread delayMs after start() or the last reset. A
 * repeating timer then waits for the next reset/restart until it is interrupted; a one-shot timer
 * ends after firing, and the last one started is the pending timer that cancelPending() stops.
 */
public final class CountdownTimer extends Thread {
	private static volatile boolean active = true;
	private static CountdownTimer pending;
	private final TimerCallback callback;
	private final boolean repeat;
	private long delayMs;
	private long due; // 0: not armed

	public CountdownTimer(long delayMs, TimerCallback callback) {
		this(delayMs, callback, true);
	}

	public CountdownTimer(long delayMs, TimerCallback callback, boolean repeat) {
		this.delayMs = delayMs;
		this.callback = callback;
		this.repeat = repeat;
		setDaemon(true);
	}

	/** Stops the pending one-shot timer before it fires. */
	public static synchronized void cancelPending() {
		if (pending != null)
			pending.interrupt();
		pending = null;
	}

	/** While inactive, one-shot timers run out without calling back. */
	public static void setActive(boolean on) {
		active = on;
	}

	@Override
	public synchronized void start() {
		due = System.currentTimeMillis() + delayMs;
		if (!repeat)
			synchronized (CountdownTimer.class) {
				pending = this;
			}
		super.start();
	}

	public synchronized void reset() {
		due = System.currentTimeMillis() + delayMs;
		notifyAll();
	}

	public synchronized void reset(long delayMs) {
		this.delayMs = delayMs;
		reset();
	}

	public void restart() {
		reset();
	}

	@Override
	public void run() {
		try {
			do {
				synchronized (this) {
					long left;
					while ((left = due == 0 ? 0 : due - System.currentTimeMillis()) > 0 || due == 0)
						wait(left);
					due = 0;
				}
				if (repeat || active)
					callback.onTimeout();
			} while (repeat);
		} catch (InterruptedException e) {
		}
	}
}
