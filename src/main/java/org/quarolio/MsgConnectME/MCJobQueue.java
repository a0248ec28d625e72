/*
 * Source of MCAbstractJob instances that also gives thread counts and lets an MCWorkerThread be
 * removed.
 */
package org.quarolio.MsgConnectME;

public interface MCJobQueue
{
	//================================== public =================================
	public MCAbstractJob getJob();

	public int getThreadSize();

	public int getActualThreadSize();

	public void removeThread(MCWorkerThread thread);
}

// EOF
