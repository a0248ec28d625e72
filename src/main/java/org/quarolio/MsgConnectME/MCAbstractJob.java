/*
 * Base for a job that runs on an MCWorkerThread: subclasses supply run(), and the thread stored
 * here tells the job whether it should stop.
 */
package org.quarolio.MsgConnectME;

public abstract class MCAbstractJob
{
	protected	MCWorkerThread thread = null;

	//================================== public =================================
	public abstract void run();

	public void setThread(MCWorkerThread t)
	{
		thread = t;
	}

	public MCWorkerThread getThread()
	{
		return thread;
	}

	/**
	 * Throws NullPointerException if setThread was never called.
	 */
	public boolean getTerminated()
	{
		return thread.getTerminated();
	}
}

// EOF
