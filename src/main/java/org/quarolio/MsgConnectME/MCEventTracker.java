/*
 * A job that watches one event of an MCWaitForMultipleObjects parent. It polls that event with 1
 * ms waits, and when the event is signalled it sets the parent's fired slot for its index and
 * releases the parent's signal. It stops early when the worker thread is terminated, when
 * setBreakExecution is called, or once timeout milliseconds have passed.
 */
package org.quarolio.MsgConnectME;

public class MCEventTracker extends MCAbstractJob
{
	protected	MCWaitForMultipleObjects	parent = null;
	protected	int	trackIndex = -1;
	protected	int timeout = 0;
	protected	boolean	breakExecution = false;
	
	//================================== public =================================
	public MCEventTracker(MCWaitForMultipleObjects item, int index, int timeout)
	{
		this.parent = item;
		this.trackIndex = index;
		this.timeout = timeout;
	}
	
	public void setBreakExecution()
	{
		breakExecution = true;
	}

	/* Polls the tracked event until it fires, the job is stopped or the timeout passes */
	public void run()
	{
		long	currentTime = System.currentTimeMillis();
		long	finishTime = currentTime + timeout;
		
		boolean	timeoutOccured = false;

		while(!getTerminated() && !breakExecution && !timeoutOccured)
		{
			boolean	signaled = false;
			try
			{
				signaled = parent.events[trackIndex].waitFor(1);
			}
			catch(InterruptedException ex)
			{
				MCGlobals.DEBUG_STACKTRACE(ex);
				// An interrupt ends tracking without marking the event as fired.
				break;
			}
			
			if(signaled)
			{
				parent.fired[trackIndex] = true;
				parent.signal.release();
				
				break;
			}
			
			// The timeout is checked only after each poll, so a timeout of zero still polls once.
			timeoutOccured = System.currentTimeMillis() >= finishTime;
		}
	}
}

// EOF
