/*
 * Base of the UDP sender and receiver threads: it holds the owning transport, a synchronized stop
 * flag that the subclasses' run loops poll, and the "IP:port" parser that both use.
 */
package org.quarolio.MsgConnectME.MCUDPSocket;

import org.quarolio.MsgConnectME.MCRemoteAddress;

public class MCUDPThread extends Thread
{

    /**
     * Only read and written through the synchronized accessors, so that a stop requested from
     * another thread is seen by the run loop.
     */
    protected boolean terminated = false;
    protected MCUDPTransport owner;
    protected boolean errorFlag = false;
    protected boolean timeout = false;

    public synchronized void setTerminated()
    {
        terminated = true;
    }

    public synchronized boolean getTerminated()
    {
        return terminated;
    }
    
    public void run()
    {
    }
    
    /**
     * Splits at the first ':', so "host:5000" gives IP "host" and port 5000. It returns false for
     * null, for text with no ':', and for a port that is not a number.
     */
    protected static boolean parseRemoteAddr(String S, MCRemoteAddress RemAddr)
    {
        if (null == S)
        {
            return false;
        }
        // RemAddr is reset first, so that after a failed parse it holds "" and 0 (or the IP alone
        // if only the port failed).
        RemAddr.setIP("");
        RemAddr.setPort(0);
        try
        {
            int p = S.indexOf(':');
            if (p<0) 
            {
                return false;
            }            
            RemAddr.setIP(S.substring(0, p));
            RemAddr.setPort(Integer.parseInt(S.substring(p+1)));
        }
        catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Subclasses call this before opening their sockets, because they read the port from owner.
     */
    public void initialize(MCUDPTransport aOwner) throws Exception
    {
        owner = aOwner;
    }
}
