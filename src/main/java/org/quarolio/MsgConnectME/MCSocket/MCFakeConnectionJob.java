/*
 * Job that opens a TCP connection to this device's loopback address on the given port and closes
 * it at once, so a listener bound there sees one short connection.
 */
package org.quarolio.MsgConnectME.MCSocket;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import org.quarolio.MsgConnectME.MCAbstractJob;
import org.quarolio.MsgConnectME.MCGlobals;

public class MCFakeConnectionJob extends MCAbstractJob
{
    protected int port = 0;
    protected String ip = null;

    public MCFakeConnectionJob(String ip, int port)
    {
        this.port = port;
        this.ip = ip;
    }

    public void run()
    {
        SocketConnection sc;
        try
        {
            String dest = new StringBuffer().append("socket://127.0.0.1:").append(port).toString();
            sc = (SocketConnection) Connector.open( dest );
            // LINGER 0 makes close return without waiting to deliver unsent data.
            sc.setSocketOption(SocketConnection.LINGER, 0);
            sc.close();
            sc = null;
        }
        catch (IOException e)
        {
            // Failures are only logged; run never throws.
            MCGlobals.DEBUG_STACKTRACE(e);
        }
    }
}
