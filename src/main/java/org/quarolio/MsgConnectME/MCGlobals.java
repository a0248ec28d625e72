/*
 * Static holder for a shared Display and for debug hooks; the private constructor blocks
 * instances, and both debug methods have empty bodies.
 */
package org.quarolio.MsgConnectME;

import javax.microedition.lcdui.Display;

public class MCGlobals
{
	private static Display display;
	
	public final static boolean DEBUG = false;

	//================================= private =================================
	private MCGlobals()
	{
	}

	//================================== public =================================
	public static void setDisplay(Display d)
	{
		display = d;
	}

	public static void DEBUG_PRINTLN(String str)
	{
	}

	public static void DEBUG_STACKTRACE(Exception e)
	{
	}
}

// EOF
