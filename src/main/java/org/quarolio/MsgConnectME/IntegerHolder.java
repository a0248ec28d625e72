/*
 * Holds one int in the public field i, which starts at 0 and is read and written directly or
 * through getI and setI.
 */
package org.quarolio.MsgConnectME;

/**
 * Mutable box through which a callee can hand an int back to its caller.
 */
public class IntegerHolder
{
	public int i = 0;

	//================================== public =================================
	public void setI(int val)
	{
		i = val;
	}

	public int getI()
	{
		return i;
	}
}

// EOF
