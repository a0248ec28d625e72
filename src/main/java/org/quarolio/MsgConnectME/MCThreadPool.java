/*
 * Thread pool that keeps posted jobs in a FIFO Vector and counts them with a semaphore, one permit
 * per job. Worker threads call getJob, wait up to inactivityIdle seconds for a permit and take the
 * head job. busyCount tracks threads that are not waiting in getJob. Locks are taken threadList
 * first, then jobQueue.
 */
package org.quarolio.MsgConnectME;

import java.util.Vector;

public class MCThreadPool implements MCJobQueue {
	protected int inactivityIdle = 5;
	protected Vector jobQueue = new Vector();
	protected MCSemaphore signal = new MCSemaphore(0);
	protected Vector threadList = new Vector();
	/**
	 * Zero means no limit on the number of threads.
	 */
	protected int threadSize = 0;
	protected int busyCount = 0;
	protected int jobsRan = 0;

	public void setInactivityIdle(int idle) {
		inactivityIdle = idle;
	}

	public int getInactivityIdle() {
		return inactivityIdle;
	}

	public int getThreadSize() {
		return threadSize;
	}

	public void setThreadSize(int size) {
		threadSize = size;
	}

	public int getActualThreadSize() {
		return threadList.size();
	}

	public void setJobsRan(int n) {
		jobsRan = n;
	}

	public int getJobsRan() {
		return jobsRan;
	}

	public void postJob(MCAbstractJob job) {
		synchronized (threadList) {

			// Idle threads minus queued jobs, e.g. 3 threads, 2 busy, 0 queued gives 1, so an idle
			// thread will take the job and none is started.
			boolean noNeedThread = ((threadList.size() - busyCount - jobQueue.size()) > 0);
			if (noNeedThread == false) {
				if (threadList.size() < threadSize || threadSize == 0) {
					MCWorkerThread thr = new MCWorkerThread(this);
					threadList.addElement(thr);
					// The new thread is counted busy until its first getJob call.
					++busyCount;
					thr.start();
				}
			}

			synchronized (jobQueue) {
				jobQueue.addElement(job);
			}

			signal.release();
		}
	}

	public MCAbstractJob getJob() {
		MCAbstractJob job = null;

		synchronized (threadList) {
			if (busyCount > 0) {
				--busyCount;
			}
		}

		try {
			// The result is ignored; on timeout the queue is usually empty and null is returned,
			// which lets the worker check termination or shrink.
			signal.attempt(inactivityIdle * 1000);
		} catch (InterruptedException e) {
			synchronized (threadList) {
				++busyCount;
			}
			return null;
		}

		synchronized (threadList) {
			++busyCount;
		}

		synchronized (jobQueue) {
			if (jobQueue.size() > 0) {
				job = (MCAbstractJob) jobQueue.elementAt(0);
				jobQueue.removeElementAt(0);
				++jobsRan;
			}
		}
		return job;
	}

	public void clear() {
		synchronized (threadList) {
			synchronized (jobQueue) {
				jobQueue.removeAllElements();
			}

			for (int i = 0; i < threadList.size(); i++) {
				MCWorkerThread thr = (MCWorkerThread) threadList.elementAt(i);
				thr.setTerminated();
				// One permit per thread wakes each worker waiting in getJob so it sees its
				// terminated flag.
				signal.release();
			}
		}

		// Spins until every worker has called removeThread.
		while (threadList.size() != 0) {
			Thread.yield();

			try {
				Thread.sleep(1);
			} catch (Exception e) {
				MCGlobals.DEBUG_STACKTRACE(e);
			}
		}

		busyCount = 0;
	}

	public void removeThread(MCWorkerThread thr) {
		synchronized (threadList) {
			threadList.removeElement(thr);
			if (busyCount > 0) {
				--busyCount;
			}
		}
	}
}
