/*
 * Adds HTTP state to the inet connection entry: a URL, a body length and proxy fields, which
 * MCHttpTransport fills from its own settings when it creates the entry. The accessors store and
 * return values without checking them.
 */
package org.quarolio.MsgConnectME.MCHttpSocket;

import org.quarolio.MsgConnectME.MCSocket.MCInetConnectionEntry;

/**
 * Per-connection state of the HTTP transport: the URL part of the address, the length of the
 * body being sent, and the HTTP proxy the connection goes through, if any.
 */
public class MCHttpConnectionEntry extends MCInetConnectionEntry
{
    /**
     * The URL starts null, the length starts at 0, and no proxy is set by default.
     */
    protected String URL = null;
    protected int contentLength = 0;
    protected boolean useProxy = false;
    protected String proxyIP = null;
    protected int proxyPort = 0;

    public void setURL(String URL)
    {
        this.URL = URL;
    }

    public String getURL()
    {
        return URL;
    }

    public void setContentLength(int contentLength)
    {
        this.contentLength = contentLength;
    }

    public int getContentLength()
    {
        return contentLength;
    }

    public void setUseProxy(boolean useProxy)
    {
        this.useProxy = useProxy;
    }

    public boolean getUseProxy()
    {
        return useProxy;
    }

    public void setProxyIP(String proxyIP)
    {
        this.proxyIP = proxyIP;
    }

    public String getProxyIP()
    {
        return proxyIP;
    }

    public void setProxyPort(int proxyPort)
    {
        this.proxyPort = proxyPort;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }
}
