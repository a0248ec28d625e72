/*
 * Builds and sends UDP datagrams for messages waiting in the owner's outgoing queue. run loops:
 * prepareMessage picks the first queue entry in a sendable state, marks it waiting, encodes it
 * with the owner's transformers (or takes an already encoded relayed message) and frames it.
 * sendMessage then sends the bytes to the destination messenger address. Only requests that expect
 * a reply stay queued after sending; everything else, and any failure, goes through messageFailed,
 * which takes the entry off the queue and, for failed requests, hands it to the messenger's
 * complete queue. The frame layout is what MCUDPReceiverThread.ReceiveMessage parses.
 */
package org.quarolio.MsgConnectME.MCUDPSocket;

import java.io.UnsupportedEncodingException;

import org.quarolio.MsgConnectME.MCBase.MCMessageDataHolder;
import org.quarolio.MsgConnectME.MCBase.MCMessageInfo;
import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCMemStream;
import org.quarolio.MsgConnectME.MCRemoteAddress;
import org.quarolio.MsgConnectME.MCSocket.MCInetHeader;
import org.quarolio.MsgConnectME.MCStream;

public class MCUDPSenderThread extends MCUDPThread
{

    protected long cancelID = 0;
    /**
     * Opened in initialize on a system-assigned port in write mode; it is only used for sending.
     */
    protected MCUDPSocket sendSocket = null;

    public MCUDPSenderThread(boolean CreateSuspended)
    {
        super();
    }

    /**
     * A failed prepareMessage or sendMessage is only logged, and the loop goes on with the next
     * queue entry.
     */
    public void run()
    {
        while (!getTerminated())
        {
            try {
                MCUDPMsgData md = new MCUDPMsgData();
                if (prepareMessage(md))
                {
                    sendMessage(md);
                }
                else
                {
                    // Sleeps one millisecond when nothing is sendable, so the loop does not spin
                    // at full speed on an empty queue.
                    Thread.sleep(1);
                }
            } catch (Exception ex) {
                MCGlobals.DEBUG_STACKTRACE(ex);
            }
        }
    }

    public void initialize(MCUDPTransport aOwner) throws Exception
    {
        super.initialize(aOwner);
        sendSocket = new MCUDPSocket(0, MCUDPSocket.WRITE);
    }

    /**
     * Returns false only when no queue entry is sendable. Otherwise it returns true with md
     * filled; if an exception occurs during encoding, md's data may be left unset.
     */
    protected boolean prepareMessage(MCUDPMsgData md)
    {
        MCMessageInfo info = null;
        MCStream outStream = null;
        byte[] dataBuf = null;
        int i;
        // Cleared first so that md never carries an info from an earlier pass.
        md.setInfo(null);
        //select next message for sending
        owner.getCriticalSection().enter();
        try
        {
            // Takes the first entry in order whose state is complete, failed, dispatching, empty
            // request or empty reply; other states, such as waiting, are skipped.
            for (i = 0; i < owner.getOutgoingQueue().size(); i++)
            {
                MCMessageInfo r = (MCMessageInfo) owner.getOutgoingQueue().elementAt(i);
                if (r.getState() == MCMessageInfo.imsComplete || r.getState() == MCMessageInfo.imsFailed 
                		|| r.getState() == MCMessageInfo.imsDispatching || r.getState() == MCMessageInfo.imsEmptyRequest
                		|| r.getState() == MCMessageInfo.imsEmptyReply ) {
                    info = r;
                    break;
                }
            }
        }
        finally
        {
            owner.getCriticalSection().leave();
        }
        if (info == null)
        {
            return false;
        }
        owner.getCriticalSection().enter();
        try
        {
            info.setSMessenger(new StringBuffer().append("0.0.0.0:").append(owner.getMessengerPort()).toString());
            // stream message into memory, encrypt/seal
            outStream = new MCMemStream();
            // an already encoded message is sent as is
            boolean im = false;
            // An entry that already holds encoded bytes is a message being relayed for routing and
            // is sent without re-encoding.
            if (info.getEncodedMsg() != null)
            {
                im = true;
            }
            if (!im)
            {
                info.writeToStream(outStream);
            }

            md.setInfo(info);
            // The state from before sending is kept in md, because sendMessage and messageFailed
            // decide by it after the state below has been overwritten.
            md.setInfoState(info.getState());
            // Marking the entry waiting stops it from being picked again by the selection loop.
            info.setState(MCMessageInfo.imsWaiting);
            // encrypt and send
            // Get data & prepare
            MCInetHeader header = new MCInetHeader();
            // Relayed messages keep the transformer IDs they arrived with; new messages use the
            // IDs of the owner's current compressor, encryptor and sealer, or 0 where none is set.
            if (im)
            {
                header.setCompressID(info.getCompressID());
                header.setEncryptID(info.getEncryptID());
                header.setSealID(info.getSealID());
            }
            else
            {
                if (owner.getCompressor() != null)
                {
                    header.setCompressID(owner.getCompressor().getID());
                }
                if (owner.getEncryptor() != null)
                {
                    header.setEncryptID(owner.getEncryptor().getID());
                }
                if (owner.getSealer() != null)
                {
                    header.setSealID(owner.getSealer().getID());
                }
            }
            // The encoded bytes are taken out of the info so that they are sent once and not held
            // afterwards.
            if (im)
            {
                dataBuf = info.getEncodedMsg();
                info.setEncodedMsg(null);
                info.setEncodedLen(0);
            }
            else
            {
                dataBuf = ((MCMemStream) outStream).toByteArray();
                outStream.close();
                outStream = null;
                MCMessageDataHolder mdh = new MCMessageDataHolder(dataBuf);
                mdh.setEncryptID(header.getEncryptID());
                mdh.setCompressID(header.getCompressID());
                mdh.setSealID(header.getSealID());
                // Encodes the serialized message with the header's transformers; the resulting
                // bytes replace dataBuf.
                owner.prepareDataBlock(new StringBuffer().append("0.0.0.0:").append(owner.getMessengerPort()).toString(), mdh);
                dataBuf = mdh.getData();
            }
            int headerDataSize = 24 + info.getSMessenger().length() + dataBuf.length;
            // The 14 covers the zero terminator, the command byte and the three length fields that
            // the receiver reads after the sender text; the string lengths are added next.
            int extra = 14;
            extra += info.getRecvPath().length() + info.getRouteTo().length() + info.getDQueue().length();
            header.setDataSize(headerDataSize + extra);
            outStream = new MCMemStream();
            header.writeToStream(outStream);
            byte[] b;
            try
            {
                b = info.getSMessenger().getBytes("ISO8859_1");
            }
            catch (UnsupportedEncodingException ex)
            {
                b = info.getSMessenger().getBytes();
            }
            // The tag length includes extra, so that the receiver reads the routing block together
            // with the sender text.
            outStream.write(b.length + extra);
            if (b.length > 0)
            {
                outStream.write(b, 0, b.length);
            }
            boolean wrt = false;
            byte bt = 0;
            // The zero byte ends the sender text; the receiver looks for it to find where the
            // routing data starts.
            outStream.write(bt);
            bt = info.getTransactCmd();
            outStream.write(bt);
            // Lengths are taken in chars while the bytes come from ISO8859_1, which gives one byte
            // per char, so each written length matches its bytes.
            i = info.getRecvPath().length();
            outStream.write(i);
            if (i > 0)
            {
                try
                {
                    b = info.getRecvPath().getBytes("ISO8859_1");
                }
                catch (UnsupportedEncodingException ex)
                {
                    b = info.getRecvPath().getBytes();
                }
                outStream.write(b);
            }
            i = info.getRouteTo().length();
            outStream.write(i);
            if (i > 0)
            {
                try
                {
                    b = info.getRouteTo().getBytes("ISO8859_1");
                }
                catch (UnsupportedEncodingException ex)
                {
                    b = info.getRouteTo().getBytes();
                }
                outStream.write(b);
            }
            i = info.getDQueue().length();
            outStream.write(i);
            if (i > 0)
            {
                try
                {
                    b = info.getDQueue().getBytes("ISO8859_1");
                }
                catch (UnsupportedEncodingException ex)
                {
                    b = info.getDQueue().getBytes();
                }
                outStream.write(b);
            }
            wrt = true;
            if (!wrt)
            {
                b = new byte[extra];
                for (i = 0; i < b.length; i++)
                {
                    b[i] = 0;
                }
                outStream.write(b, 0, b.length);
            }
            // The encoded payload comes last, so that the receiver takes everything after the tag
            // as data.
            outStream.write(dataBuf, 0, dataBuf.length);
            // copy stream into memory
            outStream.setPosition(0);
            dataBuf = null;
            // The framed stream is copied into one array, which sendMessage sends as a single
            // datagram.
            byte[] tmpb = new byte[outStream.getLength()];
            outStream.read(tmpb, 0, tmpb.length);
            md.setData(tmpb);
        }
        catch (Exception ex)
        {
            MCGlobals.DEBUG_STACKTRACE(ex);
            return true;
        }
        finally
        {
            owner.getCriticalSection().leave();
        }
        return true;
    }

    /**
     * Returns true only when the datagram was sent and the entry stays queued to wait for its
     * reply.
     */
    boolean sendMessage(MCUDPMsgData md)
    {
        boolean result = true;
        MCMessageInfo info = md.getInfo();
        byte[] dataBuf = md.getData();
        byte infoState = md.getInfoState();

        MCRemoteAddress ra = new MCRemoteAddress();
        if (parseRemoteAddr(info.getDMessenger(), ra))
        {
            try
            {
                // sendTo throws for a frame larger than 512 bytes, so an oversized message ends up
                // in the failure path with reason 207.
                sendSocket.sendTo(ra.getIP(), ra.getPort(), dataBuf, 0, dataBuf.length);
            }
            catch (Exception ex)
            {
                messageFailed(207, info, infoState);
                return false;
            }
            // Only a message whose earlier state was 1, which is a send message and is not a
            // relayed intermediate, stays in the queue (now waiting) for the receiver to match its
            // reply by OrigID. All others are removed with reason 0.
            if ((infoState != 1) || !info.isSendMsg() || info.getIntermed())
            {
                messageFailed(0, info, infoState);
                result = false;
            }
        }
        else
        {
            // A destination without a ':' or with a non-numeric port is failed with reason 204.
            messageFailed(204, info, infoState);
            result = false;
        }
        return result;
    }

    /**
     * Takes the link critical section first, then the queue's critical section, and the
     * messenger's completeMutex only after the queue lock is released.
     */
    public void messageFailed(int reason, MCMessageInfo info, byte infoState)
    {
        owner.getLinkCriticalSection().enter();
        try
        {
            // With earlier state 1, a non-zero reason and a message that is not intermediate, the
            // entry is completed as failed with the reason as its error code, and both the
            // complete event and any reply flag are signalled so that a waiting caller wakes.
            if ((infoState == 1) && (reason != 0) && !info.getIntermed())
            {         // request
                owner.getCriticalSection().enter();
                owner.getOutgoingQueue().removeElement(info);
                owner.getCriticalSection().leave();
                owner.getMessenger().completeMutex.enter();
                try
                {
                    info.setState(MCMessageInfo.imsFailed);
                    info.setMCError(reason);
                    owner.getMessenger().completeQueue.addElement(info);
                    owner.getMessenger().completeEvent.signal();
                    if (info.getReplyFlag() != null)
                    {
                        info.getReplyFlag().signal();
                    }
                }
                finally
                {
                    owner.getMessenger().completeMutex.leave();
                }
            }
            else
            {
                // In every other case, including reason 0 after a normal send, the entry is just
                // removed from the outgoing queue.
                owner.getCriticalSection().enter();
                owner.getOutgoingQueue().removeElement(info);
                owner.getCriticalSection().leave();
            }
        }
        finally
        {
            owner.getLinkCriticalSection().leave();
        }
    }
}
