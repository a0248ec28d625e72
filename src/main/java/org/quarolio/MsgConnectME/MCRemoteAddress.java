/*
 * Holds the parts of a remote endpoint (client ID, connection ID, IP text and port) and parses
 * text into them. parseRemoteAddr chooses a form based on where the first two colons fall and
 * fills only the fields that form contains.
 */
package org.quarolio.MsgConnectME;

public class MCRemoteAddress
{
	protected int    clientID,
					 connID,
					 port;
	protected String ip;

	//================================== public =================================
	public MCRemoteAddress()
	{
		clientID = 0;
		connID   = 0;
		port     = 0;
		ip       = "";
	}

	public void setClientID(int value)
	{
		clientID = value;
	}

	public int getClientID()
	{
		return clientID;
	}

	public void setConnID(int value)
	{
		connID = value;
	}

	public int getConnID()
	{
		return connID;
	}

	public void setPort(int value)
	{
		port = value;
	}

	public int getPort()
	{
		return port;
	}

	public void setIP(String value)
	{
		ip = value;
	}

	public String getIP()
	{
		return ip;
	}

	/* Parses "clientID", "ip:port" or "clientID:ip:port" */
	public static boolean parseRemoteAddr(String S, MCRemoteAddress RemAddr)
	{
		if(S == null) return false;

		// The parsed fields are reset first, so any field missing from S ends up 0 or empty;
		// connID is left unchanged.
		RemAddr.setClientID(0);
		RemAddr.setIP("");
		RemAddr.setPort(0);

		int p1 = -1, p2 = -1;
		boolean res = false;

		p1 = S.indexOf(':');

		if(p1 != -1) p2 = S.indexOf(':', p1+1);

		// With no colon, the whole string is the client ID, so "42" sets clientID to 42.
		if(p1 == -1)
		{
			try
			{
				RemAddr.setClientID(Integer.parseInt(S.substring(0)));
				res = true;
			}
			catch(Exception ex)
			{
				RemAddr.setClientID(0);
			}
		}
		else
		if((p1 != -1) && (p2 != -1))
		{
			try
			{
				RemAddr.setClientID(Integer.parseInt(S.substring(0, p1)));
				res = true;
			}
			catch(Exception ex)
			{
				RemAddr.setClientID(0);
			}

			RemAddr.setIP(S.substring(p1+1, p2));

			try
			{
				// The port text runs to the end of S, so a third colon makes parseInt fail and
				// leaves the port at 0.
				RemAddr.setPort(Integer.parseInt(S.substring(p2+1)));
				res = true;
			}
			catch(Exception ex)
			{
				RemAddr.setPort(0);
			}
		}
		else
		{
			// With one colon, "host:80" gives ip "host" and port 80, and res is true only if the
			// port parses.
			RemAddr.setIP(S.substring(0, p1));

			try
			{
				RemAddr.setPort(Integer.parseInt(S.substring(p1+1)));
				res = true;
			}
			catch(Exception ex)
			{
				RemAddr.setPort(0);
			}
		}

		return res;
	}
}

// EOF
