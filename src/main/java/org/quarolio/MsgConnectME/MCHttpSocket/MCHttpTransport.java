/*
 * Specialises the inet transport for HTTP. The constructor sets the transport name, and the
 * overridden factory methods give every new job the current buffer sizes and speed limits and
 * every new connection entry the current proxy settings. Delivery is attempted without a live
 * connection, at the same interval as connection attempts.
 */
package org.quarolio.MsgConnectME.MCHttpSocket;

import org.quarolio.MsgConnectME.MCSocket.MCInetConnectionEntry;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransport;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransportJob;

/**
 * The HTTP transport: messages travel as POST bodies and their responses, directly or through
 * an HTTP proxy. Addresses are "HTTP:ip:port[/url]|queue".
 */
public class MCHttpTransport extends MCInetTransport
{
    /**
     * The poll interval in milliseconds a server sends its clients (X-Request-Time)
     */
    protected long requestTime = 1000;

    /**
     * If true, connections go through the HTTP proxy at proxyAddress:proxyPort
     */
    protected boolean useProxy = false;
    protected String proxyAddress = null;
    protected int proxyPort = 3128;

    public MCHttpTransport()
    {
        defaultTransportName = "HTTP";
    }

    protected boolean needLiveConnectionForDelivery()
    {
        // Delivery does not require an open connection.
        return false;
    }

    protected MCInetTransportJob createTransportJob()
    {
        // Every new job gets the transport's current buffer sizes and speed limits.
        MCInetTransportJob trans = new MCHttpTransportJob();
        trans.adjustBufferSize(incomingBufferSize, outgoingBufferSize);
        trans.adjustSpeedLimits(incomingSpeedLimit, outgoingSpeedLimit);
        return trans;
    }

    protected MCInetConnectionEntry createConnectionEntry()
    {
        // Every new connection takes the transport's proxy settings.
        MCHttpConnectionEntry entry = new MCHttpConnectionEntry();
        // The proxy values are copied when the entry is created, so a later change to the
        // transport's proxy reaches only connections created afterwards.
        entry.setUseProxy(useProxy);
        entry.setProxyIP(proxyAddress);
        entry.setProxyPort(proxyPort);
        return entry;
    }

    protected long getDeliveryInterval()
    {
        // The delivery interval equals the attempts interval.
        return getAttemptsInterval();
    }

    public long getRequestTime()
    {
        return requestTime;
    }

    public void setRequestTime(long value)
    {
        // The value is only stored here; nothing in this class reads it.
        requestTime = value;
    }

    public boolean getUseProxy()
    {
        return useProxy;
    }

    public void setUseProxy(boolean value)
    {
        useProxy = value;
    }

    public String getProxyAddress()
    {
        return proxyAddress;
    }

    public void setProxyAddress(String value)
    {
        proxyAddress = value;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    public void setProxyPort(int value)
    {
        proxyPort = value;
    }
}
