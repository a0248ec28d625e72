/*
 * Carries messages over HTTP. Outgoing messages are wrapped in a POST request when acting as
 * client, or in a 200 response when acting as server. Incoming bytes are scanned for a header that
 * ends in a blank line, which is then parsed, and the body is copied into the entry's incoming
 * stream. sendData works in two stages: it first sends the built header from outgoingBuffer, then
 * sends chunks of the outgoing stream, and returns to the header stage once the stream is fully
 * read. receiveData stays in header mode until a header is accepted; setReceiving(true) then makes
 * later calls read body bytes up to the message size. Both methods hold the entry's critical
 * section, and the canSend flag links sending, the completion hooks and polling.
 */
package org.quarolio.MsgConnectME.MCHttpSocket;

import java.io.UnsupportedEncodingException;

import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCBase.MCMessageInfo;
import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCMemStream;
import org.quarolio.MsgConnectME.MCRemoteAddress;
import org.quarolio.MsgConnectME.MCSock.MCSocket;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransport;
import org.quarolio.MsgConnectME.MCSocket.MCInetTransportJob;
import org.quarolio.MsgConnectME.MCStream;

/**
 * Every method that touches entry casts it to MCHttpConnectionEntry, so this job must be given an
 * HTTP connection entry.
 */
public class MCHttpTransportJob extends MCInetTransportJob
{
    /**
     * Header bytes gathered so far at the start of incomingBuffer across receiveData calls. The
     * next receive in header mode appends at this offset, and it is reset to 0 whenever a header
     * or message is finished.
     */
    protected int headerRead = 0;
    protected int alreadyReceived = -1;
    protected String httpURL = null;
    protected String hostName = null;
    /**
     * postFound, contentLength and httpCode are outputs of parseHeaders. They are cleared at the
     * start of each parse and checked by receiveData right after the call.
     */
    protected boolean postFound = false;
    protected int contentLength = 0;
    protected int httpCode = 0;

    protected int headerSent = 0;  // Count of bytes of header sent
    protected int headerSize = 0;  // Size of HTTP header sent
    protected int sendingStage= 0; // Current stage of sending process: send of header or send of 
                                   // message body
    protected long lastRequestTime = 0; // When job sent last request to server
    
    private final String HTTPPostFormatString1 = "POST {0} HTTP/1.1\r\nHost: {1}\r\nUser-Agent: MsgConnect\r\n";
    private final String HTTPPostFormatString2 = "Content-Length: {0}\r\nPragma: no-cache\r\nCache-Control: no-cache\r\nContent-Type: application/octet-stream\r\n\r\n";
    /**
     * Values of sendingStage: ssHeader while the HTTP header is going out, ssBody while the
     * outgoing stream is going out.
     */
    private final int ssHeader = 0;
    private final int ssBody   = 1;      
    /**
     * A header that grows past this many bytes without its blank-line terminator is rejected, even
     * when incomingBuffer is larger.
     */
    private static final int MAX_HEADER_SIZE = 4096;      
    
    public MCHttpTransportJob()
    //--------------------------
    {
        super();
    }
    
    /**
     * No extra step is done after connecting, so this always reports success.
     */
    protected boolean postConnectionStep()
    //----------------------------------
    {
        return true;
    }
    
    /**
     * Copies the URL part of the current message info into the HTTP entry, where
     * clientBuildHTTPHeader reads it as the request path. It does nothing when the entry has no
     * info.
     */
    protected void updateConnectionContext()
    //--------------------------------------
    {
        if (entry.getInfo() != null)
            ((MCHttpConnectionEntry)entry).setURL(entry.getInfo().getUrlPart());
    }

    /**
     * Chooses where the socket connects: the proxy IP and port when a proxy is in use, otherwise
     * the entry's remote address split into IP and port. If that address fails to parse, the
     * socket's address is left as it was.
     */
    protected void setTransporterAddress() throws EMCError
    //----------------------------------------------------
    {
        MCHttpConnectionEntry httpEntry = (MCHttpConnectionEntry)entry;
        MCSocket socket = transporter;
        if (httpEntry.getUseProxy())
        {
            socket.setRemoteAddress(httpEntry.getProxyIP());
            socket.setRemotePort(httpEntry.getProxyPort());
        }
        else
        {
            MCRemoteAddress remAddr = new MCRemoteAddress();        
            if (MCInetTransport.parseRemoteAddr(httpEntry.getRemoteAddress(), remAddr))
            {
                socket.setRemoteAddress(remAddr.getIP());
                socket.setRemotePort(remAddr.getPort());
            }
        }
    }
    
    public boolean messageReceivedCompletely2()
    //-----------------------------------------
    {
        // On a completed receive, the header counters are cleared so that the next receiveData
        // starts a fresh header at buffer offset 0.
        boolean result = super.messageReceivedCompletely2();
        if (result)
        {
            alreadyReceived = -1;
            headerRead = 0;
            // The response ends a proxied request, and the next one goes on a new connection.
            if (!canSend)
                closeConnection = needClose();
        }
        return result;
    }

    protected boolean messageSentCompletely() throws Exception
    //-------------------------------------------------------
    {
        MCMessageInfo info = entry.getInfo();
        boolean result = super.messageSentCompletely();
        // A posted message gets no response, so a proxied one ends its connection once written.
        if (result && !canSend && !info.isSendMsg() && (info.getOldState() == MCMessageInfo.imsDispatching))
            closeConnection = needClose();
        return result;
    }
    
    /**
     * Returns the value the completion hooks store in closeConnection. It refuses while a send is
     * still running; otherwise it clears the header state so a new connection starts clean.
     */
    protected boolean needClose()
    //---------------------------
    {
        if (getSending())
            return false;
        alreadyReceived = -1;
        headerRead = 0;
        return true;
    }
    
    /**
     * There is no per-transfer state to reset here; the header counters are reset in the
     * completion hooks, needClose and initializeConnection.
     */
    protected void resetTransfer()
    //----------------------------
    {
    }
    
    protected int clientBuildHTTPHeader()
    //-----------------------------------
    {
        MCRemoteAddress remAddr = new MCRemoteAddress();
        // The parse result is not checked here; the IP and port are whatever remAddr holds
        // afterwards.
        MCInetTransport.parseRemoteAddr(entry.getRemoteAddress(), remAddr);
        StringBuffer result = new StringBuffer("POST ");
        MCHttpConnectionEntry httpEntry = (MCHttpConnectionEntry)entry;
        result.append("http://");
        result.append(remAddr.getIP());
        result.append(":");
        result.append(remAddr.getPort());        
        result.append("/");
        if (httpEntry.getURL() != null)
            result.append(httpEntry.getURL());
        result.append(" HTTP/1.1\r\n");
        result.append("Host: ");
        result.append(remAddr.getIP());
        result.append("\r\n");
        result.append("User-Agent: MsgConnect\r\n");        
        result.append("Content-Length: ");
        result.append(httpEntry.getContentLength());
        result.append("\r\nPragma: no-cache\r\nCache-Control: no-cache\r\nContent-Type: application/octet-stream\r\n\r\n");
        // getBytes uses the platform default charset. The header must fit in outgoingBuffer, or
        // arraycopy throws IndexOutOfBoundsException.
        byte[] header = result.toString().getBytes();
        System.arraycopy(header, 0, outgoingBuffer, 0, header.length);
        return header.length;
    }

    /**
     * Writes a server reply header into outgoingBuffer and returns its length. X-Request-Time
     * carries the owner's request time cut to int; a client's parseHeaders stores it in
     * serverRequestTime, which paces its polls in isRequestNeeded.
     */
    protected int serverBuildHTTPHeader()
    //-----------------------------------
    {
        StringBuffer result = new StringBuffer();
        MCHttpConnectionEntry httpEntry = (MCHttpConnectionEntry)entry;
        result.append("HTTP/1.0 200 OK\r\n");
        result.append("Content-Type: application/octet-stream\r\n");
        result.append("Content-Length: ");
        result.append(httpEntry.getContentLength());
        result.append("\r\n");
        result.append("X-Request-Time: ");
        result.append((int)((MCHttpTransport)owner).getRequestTime());
        result.append("\r\n\r\n");
        byte[] header = result.toString().getBytes();
        System.arraycopy(header, 0, outgoingBuffer, 0, header.length);
        return header.length;
    }
    
    
    protected boolean sendData()
    //--------------------------
    {
        int toSend = 0;
        int sent = 0;
        boolean res = true;
        if (getSending())
        {
            // The entry's lock guards the outgoing stream and the stage counters. It is left after
            // the outer catch, so exceptions caught inside still release it.
            entry.getCS().enter();            
            try
            {
                if (sendingStage == ssHeader)
                {
                    // headerSent of 0 marks a new message. The header is built and the content
                    // length taken only then; later calls resume from headerSent.
                    if (headerSent == 0)
                    {
                        try
                        {
                           ((MCHttpConnectionEntry)entry).setContentLength(entry.getOutgoingStream().getLength());
                        }
                        catch (Exception e)
                        {
                            MCGlobals.DEBUG_STACKTRACE(e);
                        }
                        // Old states imsDispatching and imsEmptyRequest send a client request, all others a server response
                        if ((entry.getInfo().getOldState() == MCMessageInfo.imsDispatching) ||
                            (entry.getInfo().getOldState() == MCMessageInfo.imsEmptyRequest))
                        {
                            headerSize = clientBuildHTTPHeader();                        
                            // A proxy serves one request a connection, so nothing more is sent
                            // on a proxied one.
                            canSend = !((MCHttpConnectionEntry)entry).getUseProxy();
                        }
                        else
                        {
                            headerSize = serverBuildHTTPHeader();
                        }
                    }
                    // These are the header bytes still unsent. send either takes all of them or
                    // throws, so a header normally completes in one call.
                    toSend = headerSize - headerSent;                            
                    try
                    {
                        transporter.send(outgoingBuffer, headerSent, toSend);
                        transporter.flush();
                        sent = toSend;
                        blOutSessionTransferred += sent;
                        blOutMsgTransferred += sent;
                        blOutSecTransferred += sent;
                    }
                    catch (Exception e)
                    {
                    	// On failure sent stays 0, so headerSent does not move and the stage stays
                    	// ssHeader for a retry.
                    	res = false;
                        sent = 0;
                    }
                    headerSent += sent;
                    // Once the whole header is out, the counters are cleared so that the next
                    // message builds a fresh header.
                    if (headerSent == headerSize)
                    {
                        sendingStage = ssBody;
                        headerSent = 0;
                        headerSize = 0;                        
                    }
                }          
                else if (sendingStage == ssBody)
                {
                    MCStream is = entry.getOutgoingStream();
                    if (is.getLength() > 0)
                    {
                        // Bytes left in the stream, capped at blToSend. Example: a 10000-byte
                        // stream with a 4096 cap goes out as 4096, 4096 and 1808 over three calls.
                        toSend = is.getLength() - is.getPosition();
                        if (toSend > blToSend)
                            toSend = blToSend;
                        // Reading advances the stream position, which the check below compares
                        // with the length to detect the end of the body.
                        is.read(outgoingBuffer, 0, toSend);
                        transporter.send(outgoingBuffer, 0, toSend);
                        transporter.flush();                    
                        sent = toSend;
                        if (sent > 0)
                        {
                          blOutSessionTransferred += sent;
                          blOutMsgTransferred += sent;                          
                          blOutSecTransferred += sent;
                        }
                        if (toSend != sent)
                            is.setPosition(is.getPosition() - toSend + sent);
                        // When the body is fully read, the stage returns to ssHeader so that the
                        // next message starts with its own header.
                        if (entry.getOutgoingStream().getPosition() == entry.getOutgoingStream().getLength())
                            sendingStage = ssHeader;
                    }
                }
            }
            catch (Exception e)
            {
            	MCGlobals.DEBUG_STACKTRACE(e);
                res = false;
            }
            entry.getCS().leave();
        }
        return res;
    }
    
    /**
     * Walks the header block line by line. Each line is split at its first space into an
     * upper-cased name and a trimmed value. Example: "POST /x HTTP/1.1\r\nContent-Length:
     * 5\r\n\r\n" sets URL "/x", postFound true and contentLength 5, and the parse stops at the
     * terminating blank line.
     */
    protected boolean parseHeaders(String headers, StringBuffer URL, StringBuffer host)
    //---------------------------------------------------------------------------------    
    {
        boolean res = true;
        int headerStart = 0;
        int headerEnd = headers.indexOf("\r\n");
        int space_p = 0;
        String headerName;
        String headerValue;
        
        postFound = false;
        contentLength = 0;
        httpCode = 0;
        
        try
        {
            // The loop ends when the CRLF found is the last two characters, that is the second
            // half of the "\r\n\r\n" terminator, or when no CRLF is left.
            while ((headerEnd != -1) && (headerEnd != headers.length() - 2))
            {
                space_p = headers.indexOf(" ", headerStart);
                // A line with no space before its end is treated as malformed, and false is
                // returned at once.
                if ((space_p != -1) && (space_p <= headerEnd))
                {
                    headerName = headers.substring(headerStart, space_p).toUpperCase();
                    headerValue = headers.substring(space_p+1, headerEnd).trim();
                    // This is a prefix match, so any name starting with POST counts. The URL is
                    // the value up to its next space, which drops the protocol version.
                    if (headerName.regionMatches(true, 0, "POST", 0, "POST".length()))
                    {
                        int space_p2 = headerValue.indexOf(" ");
                        if (-1 != space_p2)
                        {
                            URL.append(headerValue.substring (0, space_p2));
                            postFound = true;
                        }
                    }
                    else if (headerName.regionMatches(true, 0, "HOST:", 0, "HOST:".length()))
                    {
                        host.append(headerValue);
                    }
                    else if ((headerName.length() > 4) && headerName.regionMatches(false, 0, "HTTP", 0, "HTTP".length()))
                    {
                        httpCode = Integer.parseInt(headerValue.substring(0, 3));
                    }
                    else if (headerName.compareTo("CONTENT-LENGTH:") == 0)
                    {
                        contentLength = Integer.parseInt(headerValue);
                    }   
                    else if (headerName.compareTo("X-REQUEST-TIME:") == 0)
                    {
                        serverRequestTime = Integer.parseInt(headerValue);
                    }   
                }
                else
                {
                    res = false;
                    return res;
                }
                headerStart = headerEnd + 2;
                headerEnd = headers.indexOf("\r\n", headerStart);                   
            }
        }
        catch (Exception e)
        {
        	MCGlobals.DEBUG_STACKTRACE(e);
        	MCGlobals.DEBUG_PRINTLN(headers);
        }
        return res;
    }
        
    /**
     * Builds an int from four bytes, least significant first. Negative bytes are masked to 0..255.
     * Example: bytes 1, 2, 0, 0 give 1 + 2*256 = 513; a top byte of 255 makes the result negative.
     */
    protected int makeIntFromBytes(byte[] data, int offset)
    //-----------------------------------------------------
    {
        int byte0 = data[offset + 0] < 0 ? data[offset + 0]&0xFF : data[offset + 0];
        int byte1 = data[offset + 1] < 0 ? data[offset + 1]&0xFF : data[offset + 1];
        int byte2 = data[offset + 2] < 0 ? data[offset + 2]&0xFF : data[offset + 2];
        int byte3 = data[offset + 3] < 0 ? data[offset + 3]&0xFF : data[offset + 3];
        int result = byte0 + (byte1 << 8) + (byte2 << 16) + (byte3 << 24);
        return result;
    }
    
    /**
     * Returns the index where the blank-line terminator starts, or -1. The header, including its
     * terminator, therefore spans index + 4 characters.
     */
    protected int isHttpHeaderRead(String buffer)
    //-----------------------------
    {
        return buffer.indexOf("\r\n\r\n");
    }    
    
    protected boolean receiveData()
    //-----------------------------
    {
        String httpHeader = null;       
        int headerSize = 0;
        StringBuffer host = new StringBuffer();
        StringBuffer URL  = new StringBuffer ();
        boolean res = false;
        boolean useMem = true;
        int received = 0;
        int rest = 0;
        entry.getCS().enter();
        try
        {
            // Body mode: a header was already accepted, and the bytes go straight into the
            // incoming stream.
            if (getReceiving())
            {
                alreadyReceived = -1;
                headerRead = 0;
                
                // Bytes still missing from the message, capped at blToRecv per call.
                long toRecv = entry.getMsgSize() - entry.getIncomingStream().getLength();
                if (toRecv > blToRecv)
                    toRecv = blToRecv;
                try
                {
                    received = transporter.receive(incomingBuffer, 0, (int)toRecv);                                
                    lastReceived = received;
                    blInSessionTransferred += received;
                    blInMsgTransferred += received;
                    blInSecTransferred += received;
                } 
                catch (Exception e)
                {
                	MCGlobals.DEBUG_STACKTRACE(e);
                }
                
                // A failed or empty receive leaves received at 0, so false is returned and nothing
                // is written.
                if (received > 0)
                {
                    entry.getIncomingStream().write(incomingBuffer, 0, received);
                    res = true;
                }
                else
                {
                    res = false;
                }                                                
            }
            else
            {
                // Header mode: the message size stays 0 until an accepted header gives
                // contentLength.
                entry.setMsgSize(0);
                // New bytes are appended after those already buffered, and headerRead then holds
                // the total, so a header split over several reads is reassembled.
                received = transporter.receive(incomingBuffer, headerRead, incomingBufferSize - headerRead);
                blInSessionTransferred += received;
                blInMsgTransferred += received;
                blInSecTransferred += received;
                received += headerRead;
                headerRead = received;

                if (received > 0)
                {
                    try
                    {
                        // ISO-8859-1 maps each byte to one char, so string indices equal buffer
                        // offsets, which the body offset below relies on. Two spellings of the
                        // charset name are tried before the platform default.
                        httpHeader = new String(incomingBuffer, 0, headerRead, "ISO8859_1");
                    }
                    catch (UnsupportedEncodingException ex)
                    {
                        try
                        {
                            httpHeader = new String(incomingBuffer, 0, headerRead, "ISO8859-1");
                        }
                        catch (Exception ex1)
                        {
                            httpHeader = new String(incomingBuffer, 0, headerRead);
                        }
                    }

                    headerSize = isHttpHeaderRead(httpHeader);                    
                    if (headerSize > 0)
                    {
                        if (false == parseHeaders(httpHeader.substring(0, headerSize + 4), URL, host))
                        {
                            res = false;
                            alreadyReceived = -1;
                            setReceiving(false);
                        }                                
                        else
                        {
                            // Only a POST request or a 200 response is accepted; anything else
                            // ends receiving with false.
                            if ((false == postFound) && (200 != httpCode))
                            {
                                res = false;
                                alreadyReceived = -1; 
                                setReceiving(false);
                            }
                            else if ((contentLength < 0) ||
                                     ((owner.getMaxMsgSize() != 0) && (contentLength > owner.getMaxMsgSize())))
                            {
                                res = false;
                                alreadyReceived = -1; 
                                headerRead = 0;                                                
                                setReceiving(false);
                            }
                            else
                            {
                                entry.setMsgSize(contentLength);
                                if (useMem)
                                    entry.setIncomingStream(new MCMemStream());                                        
                                setReceiving(true);
                                // The body starts right after the terminator. Example: terminator
                                // at index 100, 300 bytes received, contentLength 150: offset 104,
                                // rest 196 capped to 150 and written, offset 254, and the last 46
                                // bytes are returned to the transporter.
                                int offset = headerSize + 4;
                                rest = received - offset;
                                if (rest > contentLength)
                                    rest = contentLength;
                                if (0 != rest)
                                    entry.getIncomingStream().write(incomingBuffer, offset, rest);
                                offset += rest;
                                // Bytes beyond the message body are handed back to the transporter
                                if (received > offset)  
                                    transporter.returnData(incomingBuffer, offset, received - offset);
                                res = true;
                            }
                        }                                
                    }
                    // An endless header is capped by the bytes read so far, or by a full buffer.
                    else if ((received > MAX_HEADER_SIZE) || (received >= incomingBufferSize) || (0 == headerSize))
                    {
                        res = false;
                        alreadyReceived = -1; 
                        setReceiving(false);                                                                       
                    }
                    else
                    {
                        // The terminator has not arrived yet, so the buffered bytes are kept and
                        // the next call appends more.
                        res = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
        	// Exceptions from the header-mode receive are logged, and res stays false.
        	MCGlobals.DEBUG_STACKTRACE(e);
        }
        finally
        {
      		entry.getCS().leave(); 
        }
        return res;
    }
    
    protected boolean initializeConnection()
    //--------------------------------------
    {
        // After the base setup, this restarts the send stage and the header counters and starts
        // the poll timer. serverRequestTime defaults to 1000, compared against millisecond
        // differences, until a server header sends X-Request-Time.
        if (super.initializeConnection())
        {
            sendingStage = ssHeader;
            lastRequestTime = System.currentTimeMillis();
            serverRequestTime = 1000;
            headerSent = 0;
            headerRead = 0;
            canSend = true;
            return true;
        }
        return false;
    }
    
    protected boolean isRequestNeeded()
    //----------------------------------
    {
        // isdIncoming never issues requests
        if (transporter.getDirection() == MCSocket.isdIncoming)
            return false;
        long currentTime = System.currentTimeMillis();
        // The idle time is measured from the more recent of the last request and the last received
        // message. Example: now 10000, lastRequestTime 8500, lastMsgRecvTime 9500 give 500, which
        // is below 1000, so no request is made.
        long lastRequest = Math.min(currentTime - lastRequestTime, currentTime - lastMsgRecvTime);
                
        if (lastRequest > serverRequestTime)
        {
            boolean ret = true;
            entry.getCS().enter();
            try 
            {
                // No empty poll request is made while a send is in progress, a proxied request
                // waits for its response or a message is waiting for delivery.
                if (getSending() || !canSend || (getMessageForDelivery() != null))
                {
                    ret = false;
                }
            }
            finally
            {
                entry.getCS().leave();
            }
            // The timer restarts even when the request is refused, so the next attempt waits
            // another full interval.
            lastRequestTime = currentTime;
            return ret;
        }
        return false;
    }
    
    protected void changeLastSendTime(int state)
    //------------------------------------------
    {
        // imsEmptyRequest and imsEmptyReply only reset the activity time
        if ((state == MCMessageInfo.imsEmptyRequest) || (state == MCMessageInfo.imsEmptyReply))
        {
            // This is the later of the last real send or receive, so these states never count as
            // activity themselves.
            activityTime = Math.max(lastMsgSendTime, lastMsgRecvTime);
            MCGlobals.DEBUG_PRINTLN("ActivityTime reset to " + activityTime);             
        }
        else
        {
            // A real message send updates both the send time and the activity time.
            lastMsgSendTime = System.currentTimeMillis();
            activityTime = lastMsgSendTime;
            MCGlobals.DEBUG_PRINTLN("Last message with state " + state + " sent at " + lastMsgSendTime);            
        }
    }
    
    protected void changeLastRecvTime(int state)
    //------------------------------------------
    {
        // imsEmptyRequest and imsEmptyReply only reset the activity time
        if ((state == MCMessageInfo.imsEmptyRequest) || (state == MCMessageInfo.imsEmptyReply))
        {
            activityTime = Math.max(lastMsgSendTime, lastMsgRecvTime);
            MCGlobals.DEBUG_PRINTLN("ActivityTime reset to " + activityTime);             
        }
        else
        {
            // lastMsgRecvTime also feeds isRequestNeeded, so receiving a real message delays the
            // next empty poll request.
            lastMsgRecvTime = System.currentTimeMillis();
            activityTime = lastMsgRecvTime;
            MCGlobals.DEBUG_PRINTLN("Last message with state " + state + " received at " + lastMsgRecvTime);
        }
    }

}
