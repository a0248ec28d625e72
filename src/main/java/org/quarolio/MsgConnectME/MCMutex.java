/*
 * Guards a section with an owner thread and a hold count, both kept under the object's own
 * monitor. enter waits while another thread owns the lock, and leave frees it only when the count
 * drops back to 0.
 */
package org.quarolio.MsgConnectME;

/**
 * Re-entrant lock: the thread that holds it may enter again, and must leave as often as it
 * entered. Unlike a synchronized block, enter and leave may stand in different methods.
 */
public class MCMutex {
	protected Thread owner = null;
	protected int count = 0;

	public synchronized void enter() {
		Thread current = Thread.currentThread();
		boolean interrupted = false;
		while (owner != null && owner != current) {
			try {
				wait();
			} catch (InterruptedException ie) {
				// keep waiting: the callers cannot tell a section they did not enter
				interrupted = true;
			}
		}
		owner = current;
		count++;
		// An interrupt received while waiting is restored on the thread once the lock is held, so
		// the caller can still see it.
		if (interrupted)
			current.interrupt();
	}

	public synchronized void leave() {
		// A leave from a thread that does not own the lock is ignored.
		if (owner != Thread.currentThread())
			return;
		if (--count == 0) {
			owner = null;
			// One waiting thread is woken; any others keep waiting until a later release.
			notify();
		}
	}
}
