/*
 * Counting semaphore built on the object monitor: release adds a permit and wakes one waiter,
 * while acquire blocks and attempt blocks for at most a time limit until a permit is free. Both
 * waiting methods pass a wake-up on to another waiter if they are interrupted.
 */
package org.quarolio.MsgConnectME;

public class MCSemaphore {
	protected long permits;

	public MCSemaphore(long initialPermits) {
		this.permits = initialPermits;
	}

	public synchronized void release() {
		++permits;
		notify();
	}

	public void acquire() throws InterruptedException {
		synchronized (this) {
			try {
				while (permits <= 0)
					wait();
				--permits;
			} catch (InterruptedException ie) {
				// The notify this thread may have consumed is handed to another waiter, so an
				// interrupt does not strand a released permit.
				notify();
				throw ie;
			}
		}
	}

	public boolean attempt(long msecs) throws InterruptedException {
		synchronized (this) {
			if (permits > 0) {
				--permits;
				return true;
			} else if (msecs <= 0)
				return false;
			else {
				try {
					long startTime = System.currentTimeMillis();
					long waitTime = msecs;

					for (;;) {
						wait(waitTime);
						if (permits > 0) {
							--permits;
							return true;
						} else {
							long now = System.currentTimeMillis();
							long elapsed = now - startTime;
							// The remaining wait is recomputed after each wake-up, e.g. msecs 1000
							// and a wake-up at 300 ms with no permit leaves 700 ms.
							waitTime = msecs - elapsed;
							if (waitTime <= 0) {
								return false;
							}
						}
					}
				} catch (InterruptedException ie) {
					notify();
					throw ie;
				}
			}
		}
	}
}
