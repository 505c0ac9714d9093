/*
 * Runs a worker thread that takes queued InputEvent objects and forwards each to view.connection
 * by kind: scancode, generic input, or one Unicode character. enqueue adds to the queue, then
 * wakes the worker through the shared lock. The worker sleeps on that lock only while the queue is
 * empty, and stopThread clears the flag the loop tests.
 */
package com.privitra;

import com.privitra.util.EventQueue;

final class InputEventThread extends Thread {
	final RdpView view;
	private Object lock;
	private EventQueue queue;
	private volatile boolean running = true;

	InputEventThread(RdpView rdpView) {
		lock = new Object();
		queue = new EventQueue();
		view = rdpView;
	}

	InputEventThread(RdpView rdpView, byte marker) {
		this(rdpView);
	}

	@Override
	public void run() {
		while (running) {
			if (!queue.isEmpty()) {
				InputEvent input = (InputEvent) queue.poll();
				if (input == null)
					continue;

				switch (input.kind) {
				case 0:

					// keyCode 157 becomes a fixed run of seven scancode sends when pressed is 0,
					// otherwise one send with flags 49152.
					if (input.keyCode == 157) {
						if (input.pressed == 0) {
							view.connection.sendScancode(0, 225);
							view.connection.sendScancode(0, 29);
							view.connection.sendScancode(0, 69);
							view.connection.sendScancode(0, 225);
							view.connection.sendScancode(0, 157);
							view.connection.sendScancode(0, 197);
							view.connection.sendScancode(49152, 29);
						} else {
							view.connection.sendScancode(49152, 29);
						}
					} else {
						view.connection.sendScancode(input.pressed, input.keyCode);
					}

					break;
				case 1:
					view.connection.sendInput(input.flags, input.pressed, input.keyCode, input.extra);

					break;
				case 2:
					try {
						view.connection.sendUnicode(input.unicodeChar);
						try {
							// Each Unicode character is followed by a 15 ms pause before the next
							// event is taken.
							sleep(15);
						} catch (InterruptedException e) {
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			} else {
				synchronized (lock) {
					try {
						// Rechecking under the lock catches an event added after the outer check.
						// enqueue must hold this lock to notify, so its notify cannot fall between
						// this check and wait.
						if (queue.isEmpty())
							lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void stopThread() {
		running = false;
		try {
			join(10);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void enqueue(InputEvent evt) {
		queue.add(evt);
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}
