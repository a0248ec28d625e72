package org.quarolio.MsgConnectME;

/**
 * The signal stays set until reset, so every waitFor after signal returns true at once.
 */
public class MCEvent
{
	protected	int		waiters = 0;
	protected	boolean	wasSignal = false;
	
	public	void	signal()
	{
		synchronized(this)
		{
			wasSignal	= true;
			notifyAll();
		}
	}
	
	public	boolean	waitFor(long timeout) throws InterruptedException
	{
		boolean	result	= false;
		
		synchronized(this)
		{
			if(wasSignal) return true;
			
			// A zero timeout only checks the flag and never blocks.
			if(timeout == 0) return false;

			try
			{
				wait(timeout);
				
			}
			catch(InterruptedException ex)
			{
				// An interrupt clears the waiter count; the signal stays set for the other waiters.
				waiters = 0;
				throw ex;
			}
			
			result = wasSignal;

			if(0 == --waiters)
			{
			}
			
			return result;
		}
	}
	
	public	synchronized	void	reset()
	{
		wasSignal = false;
	}
}

// EOF
