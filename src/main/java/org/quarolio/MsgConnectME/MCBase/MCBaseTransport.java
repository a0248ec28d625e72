/*
 * Base for message transports: holds the transport name, the active flag, the link to a messenger
 * and optional compression, sealing and encryption transformers. Outgoing blocks pass through
 * prepareDataBlock (compress, seal, encrypt) and incoming ones through unprepareDataBlock in
 * reverse order. criticalSection guards a subclass's message queues, while linkCriticalSection
 * guards the messenger and transformer links. cancelMessageByID takes these locks in that order,
 * then the messenger's completeMutex, to report a cancelled message. Subclasses supply queueing
 * and delivery and may hook activation through doSetActive.
 */
package org.quarolio.MsgConnectME.MCBase;

import java.util.Vector;

import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCMutex;

public abstract class MCBaseTransport
{
    /**
     * Name used when no name is set; subclasses assign it in their constructor, and it also forms
     * the prefix of accepted addresses.
     */
    protected String defaultTransportName = null;
    protected abstract void cleanupMessages();
    public abstract int getOutgoingMessagesCount();

    public boolean getActive()
    {
        return active;
    }

    public boolean getDiscardUnsentMessages()
    {
        return discardUnsentMessages;
    }

    public boolean getIgnoreIncomingPriorities()
    {
        return ignoreIncomingPriorities;
    }

    /**
     * Hook run by setActive after the flag changes, and only while a messenger is attached;
     * throwing here makes setActive reset the flag and fail.
     */
    protected void doSetActive() throws Exception
    {
    }

    /**
     * Case-insensitive prefix test on "Name:". With the name LOCAL, "local:42|Q" passes and
     * "LOCAL42" fails, because the colon is part of the compared region.
     */
    protected boolean addressValid(String anAddress)
    {
        String Prefix = null;
        if (getName() == null)
            Prefix = defaultTransportName;
        else
            Prefix = getName();
        return anAddress.regionMatches( true, 0, Prefix + ":", 0, Prefix.length() + 1);
    }

    protected abstract void messageProcessed(MCMessageInfo anInfo) throws Exception;

    protected abstract void cancelMessage(Vector Queue, MCMessageInfo Info);

    protected abstract boolean deliverMessage(String destAddress, MCMessageInfo info) throws EMCError;

    /**
     * Identity equality, so Vector lookups such as contains and removeElement match only this
     * exact instance.
     */
    public boolean equals(Object o)
    {
        return this == o;
    }


    public MCMessenger getMessenger()
    {
        return messenger;
    }

    /**
     * Deactivates before switching so that doSetActive runs with the old messenger still attached,
     * then restores the saved flag, which runs the hook again with the new one. A new transport
     * starts active, so the first attach goes from true to false with no messenger (no hook) and
     * back to true with one, and the hook runs once.
     */
    public void setMessenger(MCMessenger Value)
    {
        if (messenger != Value)
        {
            getLinkCriticalSection().enter();
            try
            {
                boolean EnabledBackup = getActive();
                setActive(false);
                if (messenger != null)
                    messenger.removeTransport(this);
                messenger = Value;
                if (messenger != null)
                    messenger.addTransport(this);
                setActive(EnabledBackup);
            }
            finally
            {
                getLinkCriticalSection().leave();
            }
        }
    }

    /**
     * When active, the discard flag is set only for the deactivation so that doSetActive can read
     * it, then cleared. When inactive, the queue is cleaned only if discarding was asked for.
     */
    public void shutdown(boolean DiscardUnsentMessages)
    {
        if (getActive())
        {
            discardUnsentMessages = DiscardUnsentMessages;
            setActive(false);
            discardUnsentMessages = false;
        }
        else
        {
            if (DiscardUnsentMessages)
                cleanOutgoingQueue();
        }
    }

    public String getName()
    {
        return name == null ? defaultTransportName : name;
    }

    /**
     * null restores the default name rather than clearing it.
     */
    public void setName(String Value)
    {
        if (Value == null)
            name = defaultTransportName;
        else
            name = Value;
    }

    public MCBaseCompression getCompressor()
    {
        return compressor;
    }

    /**
     * Swapped under the link lock so that a block being prepared or unprepared does not see a
     * different compressor part way through; the encryptor and sealer setters below do the same.
     */
    public void setCompressor(MCBaseCompression Value)
    {
        if (compressor != Value)
        {
            getLinkCriticalSection().enter();
            compressor = Value;
            getLinkCriticalSection().leave();
        }
    }

    public MCBaseEncryption getEncryptor()
    {
        return encryptor;
    }

    public void setEncryptor(MCBaseEncryption Value)
    {
        if (encryptor != Value)
        {
            getLinkCriticalSection().enter();
            encryptor = Value;
            getLinkCriticalSection().leave();
        }
    }

    public MCBaseSealing getSealer()
    {
        return sealer;
    }

    public void setSealer(MCBaseSealing Value)
    {
        if (sealer != Value)
        {
            getLinkCriticalSection().enter();
            sealer = Value;
            getLinkCriticalSection().leave();
        }
    }

    /**
     * The flag is set before the hook so that doSetActive sees the new state. If the hook fails,
     * the flag ends false and an unchecked RuntimeException without a message is thrown.
     */
    public void setActive(boolean value)
    {
        if (active == value)
            return;
        active = value;
        if (getMessenger() != null)
        {
            try
            {
                doSetActive();
            }
            catch (Exception E)
            {
                MCGlobals.DEBUG_STACKTRACE(E);
                active = false;
                throw new RuntimeException();
            }
        }
    }

    /**
     * Unlike getName, this also treats an empty name as unset.
     */
    public String realTransportName()
    {
        if (name != null && name.length() > 0)
            return name;
        return defaultTransportName;
    }

    /**
     * Steps run in the order compress, seal, encrypt. Each requested ID survives only if a
     * transformer with that ID is set and returns true; otherwise it is reset to 0, as are zero or
     * negative IDs, so the block records which steps were applied. Example: CompressID 3 with a
     * compressor whose ID is 3 that returns false leaves CompressID at 0.
     */
    public void prepareDataBlock(String ADest, MCMessageDataHolder Data)
    {
        boolean SigResult;
        linkCriticalSection.enter();

        if (Data.getCompressID() > 0)
        {
            if ((compressor != null) && (compressor.getID() == Data.getCompressID()))
            {
                SigResult = compressor.compress(ADest, Data);
                if (!SigResult)
                    Data.setCompressID(0);
            }
            else
                Data.setCompressID(0);
        }
        else
            Data.setCompressID(0);

        if (Data.getSealID() > 0)
        {
            if ((sealer != null) && (sealer.getID() == Data.getSealID()))
            {
                SigResult = sealer.seal(ADest, Data);
                if (!SigResult)
                    Data.setSealID(0);
            }
            else
                Data.setSealID(0);
        }
        else
            Data.setSealID(0);

        if (Data.getEncryptID() > 0)
        {
            if ((encryptor != null) && (encryptor.getID() == Data.getEncryptID()))
            {
                SigResult = encryptor.encrypt(ADest, Data);
                if (!SigResult)
                    Data.setEncryptID(0);
            }
            else
                Data.setEncryptID(0);
        }
        else
            Data.setEncryptID(0);
        linkCriticalSection.leave();
    }

    /**
     * Undoes the steps in reverse order: decrypt, unseal, decompress. A step is skipped, leaving
     * the result true, when its ID is 0 or no matching transformer is set. The first step that
     * returns false stops the remaining steps, and the method returns false.
     */
    public boolean unprepareDataBlock(String ASender, MCMessageDataHolder Data)
    {
        boolean res = true;
        linkCriticalSection.enter();
                                                            
        if ((Data.getEncryptID() !=  0) && (encryptor != null) && (encryptor.getID() == Data.getEncryptID()))
                res = encryptor.decrypt(ASender, Data);
        if (res && (Data.getSealID() !=  0) && (sealer != null) && (sealer.getID() == Data.getSealID()))
                res = sealer.unseal(ASender, Data);
        if (res && (Data.getCompressID() !=  0) && (compressor != null) && (compressor.getID() == Data.getCompressID()))
                res = compressor.decompress(ASender, Data);

        linkCriticalSection.leave();
        return res;
    }

    /**
     * Exposes the queue lock, criticalSection, to callers outside the class.
     */
    public void enterCriticalSection()
    {
        criticalSection.enter();
    }

    public void leaveCriticalSection()
    {
        criticalSection.leave();
    }

    /**
     * Does nothing here. shutdown calls it on an inactive transport, and subclasses override it to
     * empty their outgoing queue.
     */
    protected synchronized void cleanOutgoingQueue()
    {
    }

    public MCMutex getLinkCriticalSection()
    {
        return linkCriticalSection;
    }

    /**
     * Builds "Name:SMessenger", for example "LOCAL:7" for a sender ID of 7.
     */
    protected String getMessageSource(MCMessageInfo info)
    {
        StringBuffer s = new StringBuffer();
        if (getName() == null)
            s.append(defaultTransportName);
        else
            s.append(getName());
        s.append(':');
        s.append(info.getSMessenger());
        return s.toString();
    }

    public void destroy()
    {
        this.setActive(false);        
    }

    /**
     * Sends the info on to "RouteTo|DQueue"; with RouteTo "LOCAL:7" and DQueue "Q" the target is
     * "LOCAL:7|Q". RouteTo is cleared before the send so that the info does not carry the same
     * route into doSendMessage.
     */
    public synchronized void routeMessage(MCMessageInfo Info) throws EMCError
    {
        String S;
        if (getMessenger() != null)
        {
            S = Info.getRouteTo();
            Info.setRouteTo("");
            getMessenger().doSendMessage( S + "|" + Info.getDQueue(), Info);
        }
    }

    /**
     * These overloads default the error to Cancelled and Discard to false.
     */
    protected boolean cancelMessageByID(long MsgID)
    {
        return cancelMessageByID(MsgID, EMCError.Cancelled, false);
    }

    protected boolean cancelMessageByID(long MsgID, boolean Discard)
    {
        return cancelMessageByID(MsgID, EMCError.Cancelled, Discard);
    }

    protected boolean cancelMessageByID(long MsgID, int ErrorCode)
    {
        return cancelMessageByID(MsgID, ErrorCode, false);
    }

    /**
     * Returns true whenever the message is found, even when Discard is set. Unless the message is
     * discarded, the failed info goes to the messenger's completeQueue, and the completion event
     * and any reply flag are signalled. Locks are taken in the order criticalSection,
     * linkCriticalSection, completeMutex.
     */
    protected boolean cancelMessageByID(long MsgID, int ErrorCode, boolean Discard)
    {
        boolean res = false;
        criticalSection.enter();
        try
        {
            MCMessageInfo Info = getMessageByID(MsgID);
            if (Info != null)
            {
                cancelMessage(null, Info);
                Info.setState(MCMessageInfo.imsFailed);
                Info.setMCError(ErrorCode);
                res = true;
                if (!Discard)
                {
                    if (getMessenger() != null)
                    {
                        linkCriticalSection.enter();
                        try
                        {
                             // Checked again under the link lock because setMessenger swaps this
                             // field while holding that lock.
                             if (messenger != null)
                             {
                                  messenger.completeMutex.enter();
                                  try
                                  {
                                      messenger.completeQueue.addElement(Info);
                                      messenger.completeEvent.signal(); 

                                      if (Info.getReplyFlag() != null)
                                          Info.getReplyFlag().signal();
                                  }
                                  finally
                                  {
                                     messenger.completeMutex.leave();
                                  }
                             }
                        }
                        finally
                        {
                            linkCriticalSection.leave();
                        }
                    }
                }
            }
        }
        finally
        {
            criticalSection.leave();
        }
        return res;
    }

    /**
     * With this default, cancelMessageByID finds nothing and returns false.
     */
    protected MCMessageInfo getMessageByID(long MsgID)
    {
        // overridden in descendants
        return null;
    }

    public void setMaxMsgSize(int Value)
    {
        maxMsgSize = Value;
    }

    public int getMaxMsgSize()
    {
        return maxMsgSize;
    }

    public void setMaxTimeout(long Value)
    {
        maxTimeout = Value;
    }

    public long getMaxTimeout()
    {
        return maxTimeout;
    }

    public void setMsgTimeout(long Value)
    {
        msgTimeout = Value;
    }

    public long getMsgTimeout()
    {
        return msgTimeout;
    }

    public void setIgnoreIncomingPriorities(boolean Value)
    {
        ignoreIncomingPriorities = Value;
    }

    /**
     * Scans from the tail and inserts after the last element that ranks at least as high. && binds
     * before ||, so send messages go ahead of posted ones. Within one kind, higher priority goes
     * first and equal priorities stay FIFO; IgnoreMode keeps only the kind ordering. A queued
     * packet without a message, such as a poll, ranks as high as any. With no match
     * the item goes to the front. Priorities [5,3] plus a new 4 give [5,4,3].
     */
    public static final void insertInfoIntoQueueWithPriorities(Vector Queue, MCMessageInfo Info, boolean IgnoreMode)
    {
        MCMessageInfo TmpInfo;
        int Cnt = Queue.size();
        // j runs down to -1 so that one extra pass inserts at the front when no element qualifies;
        // an empty queue goes straight there. Example: for a queue holding one posted message of
        // priority 5 and a new send message, the posted entry fails both clauses, so the send
        // message goes to index 0.
        for (int j=Cnt - 1; j >= -1; j--)
        {
            if (j == -1)
                Queue.insertElementAt(Info, 0);
            else
            {
                TmpInfo = (MCMessageInfo)Queue.elementAt(j);
                // null entries are passed over. With IgnoreMode false, the new info must hold a
                // message whenever it is compared against an entry that has one.
                if (TmpInfo != null)
                    if ((TmpInfo.isSendMsg() && !(Info.isSendMsg()))
                      || (TmpInfo.isSendMsg() == Info.isSendMsg())
                      && (IgnoreMode || (TmpInfo.getMessage() == null) || (TmpInfo.getMessage().getPriority() >= Info.getMessage().getPriority())))
                    {
                        Queue.insertElementAt(Info,  j + 1);
                        break;
                    }
            }
        }
    }

    private String name = null;
    /**
     * Starts true, so the first setMessenger call runs doSetActive, as described in setMessenger.
     */
    private boolean active = true;
    private MCBaseCompression compressor = null;
    private MCBaseEncryption encryptor = null;
    private MCBaseSealing sealer = null;
    protected MCMessenger messenger = null;
    protected long messageExpiresAfter = 100000;
    /**
     * Guards the subclass's message queues; linkCriticalSection below guards the messenger and
     * transformer links.
     */
    protected MCMutex criticalSection = new MCMutex();
    protected boolean ignoreIncomingPriorities = false;
    protected boolean discardUnsentMessages = false;
    protected MCMutex linkCriticalSection = new MCMutex();
    private int maxMsgSize = Integer.MAX_VALUE; // Never
    private long maxTimeout = Long.MAX_VALUE; // Never
    private long msgTimeout = Long.MAX_VALUE; // Never
}
