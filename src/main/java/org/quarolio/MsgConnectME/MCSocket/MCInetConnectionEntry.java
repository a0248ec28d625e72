/*
 * Holds the per-connection state a transport keeps: the incoming and outgoing MCStream, the
 * compress, encrypt and seal IDs, message size and info, retry count, cancel ID and timing, plus
 * the job serving the connection. The listener job fills remote address, processing job and last
 * action time for each accepted connection and adds the entry to the owner's connection list while
 * holding CS. reset returns the per-message fields to their idle values under the same mutex, so a
 * connection can be reused for the next message without replacing the entry.
 */
package org.quarolio.MsgConnectME.MCSocket;

import org.quarolio.MsgConnectME.MCBase.MCMessage;
import org.quarolio.MsgConnectME.MCBase.MCMessageInfo;
import org.quarolio.MsgConnectME.MCMutex;
import org.quarolio.MsgConnectME.MCStream;

public class MCInetConnectionEntry
{
    /**
     * Retry counter; reset sets it back to 0.
     */
    protected int attempt = 0;
    protected long cancelID = 0;
    protected int compressID = 0;
    /**
     * Mutex guarding changes to the entry; reset and the listener job's list insertion both hold
     * it.
     */
    protected MCMutex CS = new MCMutex();
    protected int encryptID = 0;
    protected MCStream incomingStream = null;
    protected MCMessageInfo info = null;
    /**
     * Time in System.currentTimeMillis units; the listener job stamps it when the connection is
     * accepted.
     */
    protected long lastActionTime = 0;
    protected int msgSize = 0;
    protected MCStream outgoingStream = null;
    protected MCInetTransportJob processingJob = null;
    protected String remoteAddress = null;
    protected String remoteSAddress = null;
    protected int sealID = 0;

    protected int clientID = 0;
    protected boolean rejectedTransformer = false;
    /**
     * Taken from MCMessage.getUniqueID when the entry is constructed; reset does not change it.
     */
    protected int connID = MCMessage.getUniqueID();

    public void destroy()
    {
    }

    public void setAttempt(int attempt)
    {
        this.attempt = attempt;
    }

    public int getAttempt()
    {
        return attempt;
    }

    public void setCancelID(long cancelID)
    {
        this.cancelID = cancelID;
    }

    public long getCancelID()
    {
        return cancelID;
    }

    public void setCompressID(int compressID)
    {
        this.compressID = compressID;
    }

    public int getCompressID()
    {
        return compressID;
    }

    public MCMutex getCS()
    {
        return CS;
    }

    public void setEncryptID(int encryptID)
    {
        this.encryptID = encryptID;
    }

    public int getEncryptID()
    {
        return encryptID;
    }

    public void setInfo(MCMessageInfo messageInfo)
    {
        info = messageInfo;
    }

    public MCMessageInfo getInfo()
    {
        return info;
    }

    public void setLastActionTime(long time)
    {
        lastActionTime = time;
    }

    public long getLastActionTime()
    {
        return lastActionTime;
    }

    public void setMsgSize(int size)
    {
        msgSize = size;
    }

    public int getMsgSize()
    {
        return msgSize;
    }

    public void setProcessingJob(MCInetTransportJob job)
    {
        processingJob = job;
    }

    public MCInetTransportJob getProcessingJob()
    {
        return processingJob;
    }

    public void setRemoteAddress(String address)
    {
        remoteAddress = address;
    }

    public String getRemoteAddress()
    {
        return remoteAddress;
    }

    public void setRemoteSAddress(String address)
    {
        remoteSAddress = address;
    }

    public String getRemoteSAddress()
    {
        return remoteSAddress;
    }

    public void setSealID(int id)
    {
        sealID = id;
    }

    public int getSealID()
    {
        return sealID;
    }

    /**
     * The previous stream is closed before being replaced, so passing the stream already held
     * closes it, and passing null closes and clears it.
     */
    public void setOutgoingStream(MCStream os)
    {
        if (null != outgoingStream)
            outgoingStream.close();
        outgoingStream = os;
    }

    public MCStream getOutgoingStream()
    {
        return outgoingStream;
    }

    /**
     * Same close-then-replace rule as setOutgoingStream.
     */
    public void setIncomingStream(MCStream is)
    {
        if (null != incomingStream)
            incomingStream.close();
        incomingStream = is;
    }

    public MCStream getIncomingStream()
    {
        return incomingStream;
    }

    public int getClientID()
    {
        return clientID;
    }

    public void setClientID(int value)
    {
        clientID = value;
    }

    public boolean getRejectedTransformer()
    {
        return rejectedTransformer;
    }

    public void setRejectedTransformer(boolean value)
    {
        rejectedTransformer = value;
    }

    public int getConnID()
    {
        return connID;
    }

    public void setConnID(int value)
    {
        connID = value;
    }

    /**
     * Transformer IDs go to -1 here although a new entry starts with 0, so a reset entry differs
     * from a fresh one. Streams, addresses, connID, processing job and lastActionTime are left as
     * they are.
     */
    public void reset()
    {
        CS.enter();
        setAttempt(0);
        setCancelID(0);
        setEncryptID(-1);
        setCompressID(-1);
        setSealID(-1);
        setMsgSize(0);
        setInfo(null);
        clientID = 0;
        rejectedTransformer = false;
        CS.leave();
    }

}
