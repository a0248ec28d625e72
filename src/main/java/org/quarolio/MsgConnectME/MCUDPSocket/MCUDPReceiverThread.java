/*
 * Receives UDP datagrams on the messenger port and turns each into a delivered message, a reply,
 * or a message to route onward. run calls ReceiveMessage repeatedly until setTerminated.
 * ReceiveMessage checks the size field and parses the sender tag and routing fields that
 * MCUDPSenderThread.prepareMessage writes. It then either hands the still-encoded payload to
 * owner.routeMessage, or decodes it through owner.unprepareDataBlock. A new message goes to
 * owner.messageReceived. A reply is matched by OrigID against the owner's outgoing queue, which
 * the sender thread shares under the owner's critical section.
 */
package org.quarolio.MsgConnectME.MCUDPSocket;

import java.io.IOException;

import javax.microedition.io.Datagram;

import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCMessageDataHolder;
import org.quarolio.MsgConnectME.MCBase.MCMessageInfo;
import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCMemStream;
import org.quarolio.MsgConnectME.MCRemoteAddress;
import org.quarolio.MsgConnectME.MCSocket.MCInetHeader;

public class MCUDPReceiverThread extends MCUDPThread
{

    /**
     * Opened in initialize in read mode on the owner's messenger port; closed both by
     * setTerminated and when run leaves its loop.
     */
    protected MCUDPSocket recvSocket = null;
    /**
     * Holds the data array of the last received datagram; each ReceiveMessage call overwrites it.
     */
    byte[] recvBuffer = null;

    protected MCUDPReceiverThread(boolean CreateSuspended)
    {
        super();
    }

    /**
     * Must run before the thread starts; super.initialize sets owner, which is needed to get the
     * port.
     */
    public void initialize(MCUDPTransport aOwner) throws Exception
    {
        super.initialize(aOwner);
        recvSocket = new MCUDPSocket(owner.getMessengerPort(), MCUDPSocket.READ);
    }

    /**
     * Besides raising the flag, closes the socket so the loop is not left waiting on it; a receive
     * that then fails is turned into an early return by ReceiveMessage. Close errors are ignored.
     */
    public synchronized void setTerminated()
    {
        super.setTerminated();
        try
        {
            recvSocket.close();
        }
        catch (IOException ex)
        {
        }
    }
    
    /**
     * Each pass handles at most one datagram; exceptions, including the IOException thrown for a
     * decode overflow, are only logged, so one bad datagram never stops the loop.
     */
    public void run()
    {
        while (!getTerminated())
        {
            try {
                ReceiveMessage();
            } catch (Exception ex) {
                MCGlobals.DEBUG_STACKTRACE(ex);
            }
        }
        try
        {
            recvSocket.close();
        }  catch (Exception e)
        {
            MCGlobals.DEBUG_STACKTRACE(e);
        }
    }

    /**
     * Under the link critical section, checks each non-zero compress, encrypt and seal ID in the
     * header against the owner's current transformer. Any ID with no transformer or a different ID
     * is reset to 0 in the header, and the result becomes false. For example, header compress ID 3
     * with no compressor gives compress ID 0 and false. IDs of 0 are always accepted.
     */
    protected boolean isTransformerOK(MCInetHeader Header)
    {
        boolean r = true;
        owner.getLinkCriticalSection().enter();
        try
        {
            if ((0 != Header.getCompressID())
                    && ((null == owner.getCompressor())
                    || owner.getCompressor().getID() != Header.getCompressID()))
            {
                Header.setCompressID(0);
                r = false;
            }
            if ((0 != Header.getEncryptID())
                    && ((null == owner.getEncryptor())
                    || owner.getEncryptor().getID() != Header.getEncryptID()))
            {
                Header.setEncryptID(0);
                r = false;
            }
            if ((0 != Header.getSealID())
                    && ((null == owner.getSealer())
                    || owner.getSealer().getID() != Header.getSealID()))
            {
                Header.setSealID(0);
                r = false;
            }
        }
        finally
        {
            owner.getLinkCriticalSection().leave();
        }
        return r;
    }

    /**
     * Always returns true. Every malformed, oversized or unwanted datagram is simply dropped by
     * returning early, and nothing is reported to the sender.
     */
    boolean ReceiveMessage() throws IOException, EMCError
    {
        MCInetHeader header = null;
        MCMessage message = null;
        String s, s1;
        String RouteTo = "";
        String RecvPath = "";
        byte TransactCmd = 0;
        String DQueue = "";
        int received, i;
        int recvres = 0;
        String remoteAddr = null;
        MCRemoteAddress ra;
        String SMsg;  //sender "IP:Port"
        s = s1 = "";
        received = 0;
        // receive
        try
        {
            Datagram dt = recvSocket.receive();
            received = dt.getLength();
            recvBuffer = dt.getData();
            remoteAddr = dt.getAddress(); //remote address of the datagram
        }
        catch (Exception e)
        {
            // Any receive failure, including one on a socket closed by setTerminated, ends this
            // call without processing.
            recvres = -1;
        }
        if (recvres != 0)
        {
            return true;
        }
        // Fewer than 8 bytes cannot hold the size field at offsets 4 to 7.
        if ((received < 8) || getTerminated())
        {
            return true;
        }
        // little-endian message size at offset 4
        int n4 = (recvBuffer[4] & 0xff) + ((recvBuffer[5] & 0xff) << 8) + ((recvBuffer[6] & 0xff) << 16)
                + ((recvBuffer[7] & 0xff) << 24);
        // The size field must equal the datagram length exactly. For example, bytes 4 to 7 of
        // 0x40,0,0,0 give 64, so only a 64-byte datagram passes, and then only if 64 is below the
        // owner's maximum message size.
        if (n4 != received || received >= owner.getMaxMsgSize())
        {
            return true;
        }
        // The whole datagram is copied into a memory stream so that the header, tag and payload
        // can be read in sequence.
        MCMemStream Stream = new MCMemStream();
        Stream.write(recvBuffer, 0, received);

        Stream.setPosition(0);
        header = new MCInetHeader();
        header.readFromStream(Stream);
        // read sender messenger [addr:port] tag
        i = Stream.readInt();
        byte[] StrArray = null;
        // The length comes from the datagram, so it is checked against the bytes left before
        // allocating; zero or negative means no tag.
        if (i > 0)
        {
            if (i > Stream.getLength() - Stream.getPosition())
            {
                return true;
            }
            StrArray = new byte[i];
            Stream.read(StrArray, 0, i);
            // The tag is the sender "IP:Port" text, then a zero byte, then the routing data. If no
            // zero byte is found, the whole block is the sender text and the routing fields keep
            // their empty defaults.
            for (int j = 0; j < i; j++)
            {
                if (StrArray[j] == 0)
                {
                    // i is cut to the text length so that s below excludes the zero and the
                    // routing data.
                    i = j; //not including 0 char
                    // routing data follows the terminating zero
                    MCMemStream PathReader = new MCMemStream();
                    PathReader.write(StrArray, j + 1, StrArray.length - j - 1);
                    PathReader.setPosition(0);
                    // Reads the fields in the order the sender writes them: the transaction
                    // command byte, then three length-prefixed strings for the receive path, the
                    // route target and the destination queue.
                    TransactCmd = PathReader.readByte();
                    j = PathReader.readInt();
                    // A negative or too-large length from the datagram drops the whole message
                    // instead of reading past the buffer.
                    if (j < 0 || j > PathReader.getLength() - PathReader.getPosition())
                    {
                        return true;
                    }
                    RecvPath = new String(PathReader.readBytes(j), 0, j);
                    j = PathReader.readInt();
                    if (j < 0 || j > PathReader.getLength() - PathReader.getPosition())
                    {
                        return true;
                    }
                    RouteTo = new String(PathReader.readBytes(j), 0, j);
                    j = PathReader.readInt();
                    if (j < 0 || j > PathReader.getLength() - PathReader.getPosition())
                    {
                        return true;
                    }
                    DQueue = new String(PathReader.readBytes(j), 0, j);
                    break;
                }
            }
            s = new String(StrArray, 0, i);
        }
        else
        {
            // With no tag, s stays empty, parseRemoteAddr fails on it, and remoteAddr becomes "".
            s = "";
        }
        ra = new MCRemoteAddress();
        if (parseRemoteAddr(s, ra))
        {
            s1 = ra.getIP();
            if (s1.compareTo("0.0.0.0") != 0)
            {
                remoteAddr = new StringBuffer().append(s1).append(":").append(new Integer(ra.getPort()).toString()).toString();
            }
            else
            { // s1 == '0.0.0.0'
                // take the IP from the datagram address
                i = remoteAddr.indexOf(':');
                if ((i != -1) && remoteAddr.charAt(i + 1) == '/')
                {
                    remoteAddr = remoteAddr.substring(i + 3); // skip "scheme://"
                }
                // drop the port of the datagram address
                i = remoteAddr.indexOf(':');
                if (i != -1)
                {
                    remoteAddr = remoteAddr.substring(0, i);
                }
                remoteAddr = new StringBuffer().append(remoteAddr).append(':').append(new Integer(ra.getPort()).toString()).toString();
            }
        }
        else
        {
            // A tag that cannot be split into IP and numeric port is used unchanged as the sender
            // address.
            remoteAddr = s; // return as is
        }
        s = "";
        // SMsg keeps the resolved sender address for the message info; remoteAddr is also used as
        // the destination and as the key for unprepareDataBlock.
        SMsg = remoteAddr.substring(0);
        // Only routed messages record a hop: "transportName:sender" is put in front of any path
        // already carried, joined by '|'.
        if (RouteTo.length() > 0)
        {
            if (RecvPath.length() > 0)
            {
                RecvPath = new StringBuffer().append(owner.realTransportName()).append(":").append(SMsg).append("|").append(RecvPath).toString();
            }
            else
            {
                RecvPath = new StringBuffer().append(owner.realTransportName()).append(":").append(SMsg).toString();
            }
        }
        if ((RouteTo == null) && !isTransformerOK(header))
        {
            return true;
        }
        // Routed traffic is dropped when the owner does not allow routing.
        if (RouteTo.length() > 0 && !owner.getRoutingAllowed())
        {
            return true;
        }
        // Whatever follows the tag is payload; a datagram with no payload produces nothing.
        if (Stream.getPosition() < Stream.getLength())
        {
            int DataLen = Stream.getLength() - Stream.getPosition();
            byte[] DataBuf = new byte[DataLen];
            if (DataBuf == null)
            {
                throw new OutOfMemoryError();
            }
            Stream.read(DataBuf, 0, DataBuf.length);
            // A routed message is forwarded still encoded, with the header's transformer IDs, so
            // the next hop can decode it. The long timeout is clamped to int range.
            if (RouteTo.length() > 0)
            {
                MCMessageInfo info = new MCMessageInfo();
                info.setMessage(new MCMessage());
                info.setSMessenger(SMsg);
                info.setDMessenger(remoteAddr);
                info.setRouteTo(RouteTo);
                info.setIntermed(true);
                info.setRecvPath(RecvPath);
                info.setEncodedMsg(DataBuf);
                info.setEncodedLen(DataBuf.length);
                info.setSealID(header.getSealID());
                info.setEncryptID(header.getEncryptID());
                info.setCompressID(header.getCompressID());
                info.setStartTime(System.currentTimeMillis());
                info.setTimeout((int) Math.min(owner.getMsgTimeout(), Integer.MAX_VALUE));
                info.setDQueue(DQueue);
                info.setMsgID();
                DataBuf = null;
                owner.routeMessage(info);
            }
            else
            {
                // A message for this node is decoded with the transformer IDs from the header; if
                // unprepareDataBlock returns false, the message is dropped.
                MCMessageDataHolder mdata = new MCMessageDataHolder(DataBuf);
                mdata.setEncryptID(header.getEncryptID());
                mdata.setCompressID(header.getCompressID());
                mdata.setSealID(header.getSealID());
                if (owner.unprepareDataBlock(remoteAddr, mdata))
                {
                    MCMessageInfo info = new MCMessageInfo();
                    message = new MCMessage();
                    info.setMessage(message);
                    info.setSMessenger(SMsg);
                    info.setDMessenger(remoteAddr);
                    info.setTimeout((int) Math.min(owner.getMsgTimeout(), Integer.MAX_VALUE));
                    info.setTransactCmd(TransactCmd);
                    info.setRecvPath(RecvPath);
                    Stream = new MCMemStream();
                    Stream.write(mdata.getData());
                    Stream.setPosition(0);
                    // readFromStream is limited to the owner's maximum size. A result of 2 aborts
                    // with an exception that run logs, and a result of 1 is handled as an overflow
                    // below.
                    int rez = info.readFromStream(Stream, owner.getMaxMsgSize());
                    if (rez == 2)
                    {
                        throw new IOException(); //overflow
                    }
                    // A message in the dispatching state is a new incoming message; any other
                    // state is taken as the reply to one of our requests.
                    if (info.getState() == MCMessageInfo.imsDispatching)
                    {
                        // On overflow of a send message, a failed copy carrying
                        // GenTransportFailure is queued for the sender thread to send back. The
                        // message itself is still passed to messageReceived.
                        if ((rez == 1) && (info.isSendMsg()) && !getTerminated())
                        { // overflow
                            info.setMCError(EMCError.GenTransportFailure);
                            info.setState(MCMessageInfo.imsFailed);
                            owner.getCriticalSection().enter();
                            try
                            {
                                owner.getOutgoingQueue().addElement(info);
                            }
                            finally
                            {
                                owner.getCriticalSection().leave();
                            }
                        }
                        owner.messageReceived(info);
                    }
                    else
                    {
                        // The request waiting for this reply is found by OrigID and taken off the
                        // outgoing queue under the same lock the sender thread uses.
                        MCMessageInfo curInfo = null;
                        owner.getCriticalSection().enter();
                        try
                        {
                            for (i = 0; i < owner.getOutgoingQueue().size(); i++)
                            {
                                if (((MCMessageInfo) owner.getOutgoingQueue().elementAt(i)).getOrigID() == info.getOrigID())
                                {
                                    curInfo = (MCMessageInfo) owner.getOutgoingQueue().elementAt(i);
                                    owner.getOutgoingQueue().removeElement(curInfo);
                                    break;
                                }
                            }
                        }
                        finally
                        {
                            owner.getCriticalSection().leave();
                        }
                        // A reply with no matching request, for example one arriving after the
                        // request was removed, is dropped.
                        if (curInfo != null)
                        {
                            // copy data to reply
                            if (curInfo.getMessage().getDataType() != MCMessage.bdtConst)
                            {
                                if (curInfo.getMessage().getData() != null)
                                {
                                    curInfo.getMessage().setData(null);
                                }
                                // copy only reference to data
                                curInfo.getMessage().setData(info.getMessage().getData());
                                info.getMessage().setData(null);
                            }
                            // Result, error and state are copied onto the original request, so
                            // replyReceived sees the request object in its final state.
                            curInfo.getMessage().setResult(info.getMessage().getResult());
                            curInfo.setMCError(info.getMCError());
                            curInfo.setState(info.getState());
                            owner.replyReceived(curInfo);
                        }
                    }
                }
            }
        }
        return true;
    }
}
