/*
 * Waits on a set of MCEvent objects by polling each one with waitFor(0) every 10 ms.
 */
package org.quarolio.MsgConnectME;

public class MCWaitForMultipleObjects {
	protected MCThreadPool pool = null;
	protected MCEvent[] events = null;
	protected boolean[] fired = null;
	protected MCSemaphore signal = new MCSemaphore(0);
	
	public MCWaitForMultipleObjects(MCThreadPool pool, MCEvent[] events) {
		this.pool = pool;
		this.events = events;
		fired = new boolean[events.length];
		
		for(int i = 0; i < fired.length; fired[i++] = false);
	}
	
	public MCEvent waitAll(int timeout) {
		return null;
	}
	
	public MCEvent waitAll() {
		return null;
	}
	
	/**
	 * Returns the first signalled event in array order, or null once timeout ms pass; a timeout of
	 * zero or less returns null at once.
	 */
	public synchronized MCEvent waitAny(int timeout) throws InterruptedException {
		// poll the events until one of them is signaled or the timeout elapses
		long startTime = System.currentTimeMillis();
		while((System.currentTimeMillis() - startTime) < timeout) {
			int i = 0;
			for(i = 0; i < events.length; i++) {
				if(events[i].waitFor(0))
					return events[i];
			}
			
			Thread.sleep(10);
		}		
		
		return null;
	}
	
	public MCEvent waitAny() throws InterruptedException {
		// Integer.MAX_VALUE ms is about 24.8 days.
		return waitAny(Integer.MAX_VALUE);
	}
	
	public void close() {
	}
}
