/*
 * In-process transport that passes messages between MCDirectTransport instances, each known by a
 * unique ID string. Active instances sit in a static registry that findTransportByID searches.
 * deliverMessage builds a second info for the destination and inserts it by priority into that
 * transport's messenger incomingQueue; a send message is also kept in the sender's outgoingQueue.
 * When the receiver finishes, messageProcessed finds the sender by SMessenger, and replyReceived
 * matches the waiting info by OrigID, copies the result over and completes it. cleanupMessages
 * fails entries whose timeout has run out.
 */
package org.quarolio.MsgConnectME.MCBase;

import java.util.Vector;

import org.quarolio.MsgConnectME.MCMutex;

public class MCDirectTransport extends MCBaseTransport
{
    public MCDirectTransport()
    {
        // Accepted addresses therefore start with "LOCAL:" unless a name is set.
        defaultTransportName = "LOCAL";
        // Addresses name this ID between the colon and the '|', and replies use it to find this
        // transport.
        FTransportID = Long.toString(MCMessage.getUniqueID());
        outgoingQueue = new Vector();
    }

    /**
     * Listed only while active. Deactivation cancels every pending outgoing message with
     * Shutdown. The loop ends because each cancel removes the head entry.
     */
    protected void doSetActive() throws Exception
    {
        super.doSetActive();
        if (getActive())
        {
            directTransportCS.enter();
            // Only active transports are listed, so findTransportByID cannot reach an inactive
            // one.
            directTransports.addElement(this);
            directTransportCS.leave();
        }
        else
        {
            directTransportCS.enter();
            directTransports.removeElement(this);
            directTransportCS.leave();

            criticalSection.enter();
            while (outgoingQueue.size() > 0)
                cancelMessageByID(((MCMessageInfo)outgoingQueue.elementAt(0)).getMessage().getMsgID(), EMCError.Shutdown);
            criticalSection.leave();
        }
    }

    public String getTransportID()
    {
        return FTransportID;
    }

    /**
     * The Queue argument is ignored; only outgoingQueue is searched.
     */
    protected void cancelMessage(Vector Queue, MCMessageInfo Info)
    {
        criticalSection.enter();
        outgoingQueue.removeElement(Info);
        criticalSection.leave();
    }

    /**
     * Each cancel removes the head, ending the loop.
     */
    protected synchronized void cleanOutgoingQueue()
    {
        criticalSection.enter();
        try
        {
            while (outgoingQueue.size() > 0)
            {
                cancelMessageByID(((MCMessageInfo)outgoingQueue.elementAt(0)).getMessage().getMsgID(), EMCError.Shutdown);
            }
        }
        finally
        {
            criticalSection.leave();
        }
    }

    /**
     * Timeout 0 never expires. An expired entry gets imsExpired and is reported to the messenger. i
     * is not advanced after removal, because the next entry shifts into slot i.
     */
    protected void cleanupMessages()
    {
        boolean expired;
        MCMessageInfo info;
        long TC = System.currentTimeMillis();
        int i = 0;
        criticalSection.enter();
        while (i < outgoingQueue.size())
        {
            info = (MCMessageInfo)outgoingQueue.elementAt(i);
            if (info.getTimeout() == 0)
                i++;
            else
            {
                // Example: a start time of 1000 ms, a timeout of 500 ms and a current time of 1500
                // ms give 500 >= 500, so the entry expires.
                expired = (TC - info.getStartTime() >= info.getTimeout());
                if (expired)
                {
                    cancelMessage(null, info);
                    info.setState(MCMessageInfo.imsExpired);
                    // Unlike cancelMessageByID, this sets no error code; only the state marks the
                    // expiry.
                    if (getMessenger() != null)
                    {
                        linkCriticalSection.enter();
                        try
                        {
                            if (messenger != null)
                            {
                                messenger.completeMutex.enter();
                                messenger.completeQueue.addElement(info);
                                messenger.completeEvent.signal();
                                if (info.getReplyFlag() != null)
                                    info.getReplyFlag().signal();
                                messenger.completeMutex.leave();
                            }
                        }
                        finally
                        {
                            linkCriticalSection.leave();
                        }
                    }
                }
                else
                    i++;
            }
        }
        criticalSection.leave();
    }

    /**
     * Linear search by the message's MsgID; the first match wins, and the result is null when
     * nothing matches.
     */
    protected MCMessageInfo getMessageByID(long MsgID)
    {
        MCMessageInfo Info;
        MCMessageInfo res = null;
        int i = 0;
        criticalSection.enter();
        while (i < outgoingQueue.size())
        {
            Info = (MCMessageInfo)outgoingQueue.elementAt(i);
            if (Info.getMessage().getMsgID() == MsgID)
            {
                res = Info;
                break;
            }
            i++;
        }
        criticalSection.leave();
        return res;
    }

    /**
     * Exact, case-sensitive ID match; returns null when no active transport has the ID.
     */
    public static MCDirectTransport findTransportByID(String ID)
    {
        String lID;
        MCDirectTransport result;
        int i = 0;
        result = null;
        directTransportCS.enter();
        while (i < directTransports.size())
        {
            lID = ((MCDirectTransport)directTransports.elementAt(i)).getTransportID();
            if (lID.compareTo(ID) == 0)
            {
                result = (MCDirectTransport)directTransports.elementAt(i);
                break;
            }
            else
                i++;
        }
        directTransportCS.leave();
        return result;
    }

    /**
     * The address form is "Name:ID|Queue". For "LOCAL:12345|Q1" the target is the registered
     * transport 12345 and the queue is "Q1", and an unknown ID throws BadDestinationName. Without
     * a '|', as in "LOCAL:Q1", sp is -1, the target is this transport and the queue is the whole
     * address "LOCAL:Q1". Empty or wrongly prefixed addresses return false before any state
     * changes.
     */
    protected boolean deliverMessage(String anAddress, MCMessageInfo Info) throws EMCError
    {
        MCMessageInfo NewInfo;
        MCDirectTransport DestTransport;
        int sp;
        long saveID;
        String DestMsgr;
        boolean res = false;
        DestMsgr = FTransportID;
        DestTransport = null;
        if (anAddress.length() <= 0)
            return res;
        if (!addressValid(anAddress))
            return res;
        Info.setState(MCMessageInfo.imsWaiting);
        sp = anAddress.indexOf('|');
        if ((sp >= 0))
        {
            DestMsgr = anAddress.substring( anAddress.indexOf(':') + 1, sp );
            DestTransport = findTransportByID(DestMsgr);
            if (DestTransport == null)
                    throw new EMCError(EMCError.BadDestinationName);
        }
        else
            DestTransport = this;

        saveID = Info.getMessage().getMsgID();
        NewInfo = new MCMessageInfo();

        NewInfo.setMessage(Info.getMessage());
        Info.getMessage().setMsgID(saveID);
        Info.setTransport(this);

        NewInfo.setOrigID(Info.getOrigID());
        NewInfo.setDMessenger(DestMsgr);
        NewInfo.setDQueue(anAddress.substring( sp + 1, anAddress.length() ));
        // Setting the source to this transport's ID lets the receiving side route the reply back
        // through messageProcessed.
        NewInfo.setSMessenger(FTransportID);
        NewInfo.setSendMsg(Info.isSendMsg());
        
        if (Info.getCredentials() != null)
            NewInfo.setCredentials((MCMessageCredentials) Info.getCredentials().clone());

        // The send message is queued before the destination sees its copy, both under
        // criticalSection, so a reply reaching replyReceived (which takes the same lock) finds it
        // waiting. Posted messages are not kept.
        if (Info.isSendMsg())
        {
            criticalSection.enter();
            outgoingQueue.addElement(Info);
            DestTransport.messageReceived(NewInfo);
            criticalSection.leave();
        }
        else
        {
            Info = null;
            DestTransport.messageReceived(NewInfo);
        }
        return true;
    }

    /**
     * Runs on the destination transport and uses that transport's messenger, which must be
     * attached; IgnoreMode false keeps priority ordering.
     */
    protected void messageReceived(MCMessageInfo info)
    {
        info.setTransport(this);
        info.setState(MCMessageInfo.imsWaiting);
        messenger.incomingMutex.enter();
        try
        {
            insertInfoIntoQueueWithPriorities(messenger.incomingQueue, info, false);
            messenger.incomingEvent.signal();
        }
        finally
        {
            messenger.incomingMutex.leave();
        }
    }

    /**
     * Hands the info to the messenger's completion queue and wakes both the completion event and
     * any reply waiter.
     */
    protected void doMessageProcessed(MCMessageInfo info)
    {
        messenger.completeMutex.enter();
        messenger.completeQueue.addElement(info);
        messenger.completeEvent.signal();
        if (info.getReplyFlag() != null)
            info.getReplyFlag().signal();
        messenger.completeMutex.leave();
    }

    /**
     * deliverMessage sets the source ID on the receiver's info, so such infos take the reply path;
     * if no active transport has that ID, nothing further happens. Only an info without a source
     * ID is completed here.
     */
    protected void messageProcessed(MCMessageInfo info)
    {
        MCDirectTransport DestTransport;
        if ((info.getSMessenger() != null) &&(info.getSMessenger().length() != 0))
        {
            DestTransport = MCDirectTransport.findTransportByID(info.getSMessenger());
            if (DestTransport != null)
            {
                DestTransport.replyReceived(info);
                info = null;
            }
        }
        else
            doMessageProcessed(info);
    }

    /**
     * Matches by OrigID, which deliverMessage copies onto the receiver's info, and removes the
     * first matching outgoing entry. It then copies the reply's message, error and state onto that
     * entry and completes it outside the queue lock. With no match, the reply is dropped.
     */
    protected void replyReceived(MCMessageInfo info)
    {
        MCMessageInfo CurInfo;
        CurInfo = null;
        criticalSection.enter();
        for (int i = 0; i <  outgoingQueue.size(); i++)
        if (((MCMessageInfo)outgoingQueue.elementAt(i)).getOrigID() == info.getOrigID())
        {
            CurInfo = (MCMessageInfo)outgoingQueue.elementAt(i);
            outgoingQueue.removeElementAt(i);
            break;
        }
        criticalSection.leave();
        if (CurInfo != null)
        {
            CurInfo.setMessage(info.getMessage());
            CurInfo.setMCError( info.getMCError() );
            CurInfo.setState(info.getState());
            doMessageProcessed(CurInfo);
        }
    }

    public int getOutgoingMessagesCount()
    {
        return outgoingQueue.size();
    }


    protected String FTransportID;
    protected Vector outgoingQueue;    
    /**
     * Shared by all instances and guarded by directTransportCS.
     */
    private static Vector directTransports = new Vector();
    private static MCMutex directTransportCS = new MCMutex();
}
