/*
 * Plain-socket transport named SOCKET: it builds MCSocketTransportJob workers with the transport's
 * buffer sizes and speed limits, uses base MCInetConnectionEntry records, delivers without needing
 * a live connection, and retries delivery at the attempts interval.
 */
package org.quarolio.MsgConnectME.MCSocket;

public class MCSocketTransport extends MCInetTransport
{
    public MCSocketTransport()
    {
        defaultTransportName = "SOCKET";
    }

    public void destroy()
    {

    }

    protected boolean needLiveConnectionForDelivery()
    {
        return false;
    }

    protected MCInetTransportJob createTransportJob()
    {
        MCInetTransportJob trans = new MCSocketTransportJob();
        trans.adjustBufferSize(incomingBufferSize, outgoingBufferSize);
        trans.adjustSpeedLimits(incomingSpeedLimit, outgoingSpeedLimit);
        return trans;
    }

    protected MCInetConnectionEntry createConnectionEntry()
    {
        return new MCInetConnectionEntry();
    }

    protected long getDeliveryInterval()
    {
        return getAttemptsInterval();
    }

}
