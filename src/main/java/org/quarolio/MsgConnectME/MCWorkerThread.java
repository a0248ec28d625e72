/*
 * Thread that either runs one job once, or loops pulling jobs from an MCJobQueue until terminated
 * or surplus, then removes itself from the queue.
 */
package org.quarolio.MsgConnectME;

public class MCWorkerThread extends Thread {
	protected MCJobQueue jobQueue = null;
	protected volatile boolean terminated = false;
	protected MCAbstractJob job = null;
	
	public MCWorkerThread(MCJobQueue jobQueue) {
		this.jobQueue = jobQueue;
	}
	
	public MCWorkerThread(MCAbstractJob job) {
		this.job = job;
	}
	
	public void setTerminated() {
		terminated = true;
	}
	
	public boolean getTerminated() {
		return terminated;
	}
	
	public void run() {
		// A worker made for one job runs it once and serves no queue.
		if(null == jobQueue) {
			job.setThread(this);
			job.run();
			return;
		}
		while(false == terminated) {
			job = jobQueue.getJob();
			
			if(null != job) {
				try {
					// run the job and everything goes on
					job.setThread(this);
					job.run();
					job = null;
				} catch(Exception e) {
					// An exception from a job is printed and the worker goes on.
					e.printStackTrace();
				}
			} else {
				if(terminated == true)
					break;
				
				// A null job means no work; the thread exits when the pool is over its size limit
				// or unlimited.
				if(jobQueue.getThreadSize() < jobQueue.getActualThreadSize() || jobQueue.getThreadSize() == 0)
					break;
				
			}			
		}
		
		jobQueue.removeThread(this);
	}
}
