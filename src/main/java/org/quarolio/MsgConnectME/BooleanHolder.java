/*
 * Holds one mutable boolean so a method can set it for its caller to read.
 */
package org.quarolio.MsgConnectME;

public class BooleanHolder
{
	public boolean b = false;

	//================================== public =================================
	public void setB(boolean val)
	{
		b = val;
	}

	public boolean getB()
	{
		return b;
	}
}

// EOF
