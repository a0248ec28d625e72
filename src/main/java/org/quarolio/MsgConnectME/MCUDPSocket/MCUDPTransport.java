/*
 * Sends messages over UDP by parsing each destination address into a messenger IP, an optional URL
 * part, an optional route and a queue name, then putting the message into the shared outgoing
 * queue while holding the critical section. setActive triggers doSetActive, which starts a
 * receiver thread, a sender thread or both, depending on the transport mode. Deactivating stops
 * the threads and cancels every queued message with a Shutdown error. Changing the address, port
 * or mode while active restarts the transport, so new threads pick up the new setting.
 */
package org.quarolio.MsgConnectME.MCUDPSocket;

import java.util.Vector;

import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCBase.MCMessageInfo;
import org.quarolio.MsgConnectME.MCBase.MCSimpleTransport;
import org.quarolio.MsgConnectME.MCGlobals;
import org.quarolio.MsgConnectME.MCMutex;

public class MCUDPTransport extends MCSimpleTransport {

    /**
     * Constants
     */
    public static final byte stmP2P = 0;
    /**
     * doSetActive starts both threads for stmP2P (0), only the receiver for stmServer and only the
     * sender for stmClient.
     */
    public static final byte stmServer = 1;
    public static final byte stmClient = 2;

    /**
     * Variables
     */
    protected boolean failOnInactive = true;
    protected String messengerAddress = "0.0.0.0"; // Messenger Address
    /**
     * setMessengerPort only accepts values from 1 to 65535, so this default can only be replaced
     * by a port in that range.
     */
    protected int messengerPort = 1459; // Messenger UDP port
    protected byte transportMode = stmP2P;
    protected boolean routingAllowed = true;
    /**
     * Transport threads
     */
    protected MCUDPReceiverThread receiverThread;
    protected MCUDPSenderThread senderThread;

    /**
     * Property Access Methods
     */
    public boolean getRoutingAllowed() {
        return routingAllowed;
    }

    public void setRoutingAllowed(boolean value) {
        routingAllowed = value;
    }

    public void setFailOnInactive(boolean value) {
        failOnInactive = value;
    }

    public boolean getFailOnInactive() {
        return failOnInactive;
    }

    /**
     * The transport is switched off before the field changes and is then restored to its earlier
     * state, so a running transport restarts with the new address.
     */
    public void setMessengerAddress(String value) throws EMCError {
        if (!messengerAddress.equals(value)) {
            boolean wasActive = getActive();

            setActive(false);
            messengerAddress = value;
            setActive(wasActive);
        }
    }

    public String getMessengerAddress() {
        return messengerAddress;
    }

    public void setMessengerPort(int value) {
        if (messengerPort != value) {
            // An out-of-range port such as 0 or 70000 is silently ignored, and the old port is
            // kept.
            if ((value > 0) && (value <= 0xFFFF)) {
                boolean wasActive = getActive();

                setActive(false);
                messengerPort = value;
                setActive(wasActive);
            }
        }
    }

    public int getMessengerPort() {
        return messengerPort;
    }

    public void setTransportMode(byte mode) {
        // Unlike the address and port setters, this restarts an active transport even if the mode
        // is unchanged, and it does not check the value.
        if (getActive()) {
            setActive(false);

            transportMode = mode;

            setActive(true);
        } else {
            transportMode = mode;
        }
    }

    public byte getTransportMode() {
        return transportMode;
    }

    /**
     * Internal access methods
     */
    protected MCMutex getCriticalSection() {
        // putMessageToOutgoing and doSetActive change the outgoing queue only while holding this
        // lock.
        return criticalSection;
    }

    protected Vector getOutgoingQueue() {
        return outgoingQueue;
    }

    /**
     * Internal methods
     */
    //
    // Delivery of message is just a matter of adding message to outgoing queue.
    // Overloaded from base
    //
    protected boolean deliverMessage(String destAddress, MCMessageInfo info) {
        if ((0 < destAddress.length()) && addressValid(destAddress)) {
            int position = destAddress.indexOf('|');
            String destinationIP;

            if (position == -1) {
                return false;
            }

            destinationIP = destAddress.substring(destAddress.indexOf(':') + 1, position);
            int slashPosition = destinationIP.indexOf('/');
            if (slashPosition != -1) {
                info.setUrlPart(destinationIP.substring(slashPosition + 1));
                destinationIP = destinationIP.substring(0, slashPosition);
            } else {
                // The URL part is cleared so a value left from an earlier delivery of the same
                // info is not sent again.
                info.setUrlPart(null);
            }

            String queueName = destAddress.substring(destAddress.indexOf('|') + 1);
            if (0 == queueName.length()) {
                return false;
            }

            int j;

            // The last '|' is used so several hops stay in the route: "a|b|q" gives route "a|b"
            // and queue "q".
            j = queueName.lastIndexOf('|');
            if (j >= 0) {
                info.setRouteTo(queueName.substring(0, j));
                queueName = queueName.substring(j + 1);
            }
            info.setDQueue(queueName);

            info.setDMessenger(destinationIP);
            info.setState(MCMessageInfo.imsDispatching);
            // A true result means only that the message was queued, not that it was sent.
            putMessageToOutgoing(destinationIP, info);

            return true;
        }

        return false;
    }

    protected void putMessageToOutgoing(String destinationIP, MCMessageInfo info) {

        criticalSection.enter();
        try {
            // For data messages: insert before the first queued data message
            if (info.isSendMsg()) {
                int i;

                // A new data message goes ahead of the first queued data message, behind any
                // replies before it. For example, [R1, S1, R2] plus S2 becomes [R1, S2, S1, R2].
                for (i = 0; i <= outgoingQueue.size(); i++) {
                    if (i == outgoingQueue.size() || ((MCMessageInfo) outgoingQueue.elementAt(i)).isSendMsg()) {
                        outgoingQueue.insertElementAt(info, i);
                        return;
                    }
                }
                return;
            }
            // For reply messages
            outgoingQueue.addElement(info); // Just put a replies to the end of the queue
            
        } finally {
            criticalSection.leave();
        }
    }

    protected void deliveryFailed(MCMessageInfo info) {
        enterCriticalSection();

        // Only data messages in state imsDispatching or imsWaiting are completed here. Other states and replies are left
        // as they are.
        if ((null != messenger)
                && ((info.getState() == MCMessageInfo.imsDispatching) || (info.getState() == MCMessageInfo.imsWaiting))
                && (info.isSendMsg())) {
            // Intermediate messages are not completed. Only a message that is not intermediate is
            // moved to the complete queue as imsFailed and its waiters signalled.
            if (!info.getIntermed()) {
                // The completion lock is taken while the transport's critical section is still
                // held, so the transport lock is always taken first on this path.
                messenger.completeMutex.enter();
                try {
                    info.setState(MCMessageInfo.imsFailed);
                    messenger.completeQueue.addElement(info);
                    // Both the shared completion event and the message's own reply flag are
                    // signalled, so general waiters and waiters for this reply wake up.
                    messenger.completeEvent.signal();
                    if (info.getReplyFlag() != null) {
                        info.getReplyFlag().signal();
                    }
                } finally {
                    messenger.completeMutex.leave();
                }
            }
        }
        leaveCriticalSection();
    }

    /**
     * Protected Overloaded Methods
     */
    protected void doSetActive() {
        // It is possible that address was reset before Messenger
        // connected to initialize thread.
        if (getActive() && ((null == messenger))) {
            return;
        }

        if (getActive()) {
            // Creation of threads
            senderThread = null;
            if ((stmP2P == getTransportMode()) || (stmServer == getTransportMode())) {
                receiverThread = new MCUDPReceiverThread(true);
                try {
                    receiverThread.initialize(this);
                    receiverThread.start();
                } catch (Exception e) {
                    receiverThread = null;
                    MCGlobals.DEBUG_STACKTRACE(e);
                    // If a thread fails to start, the exception is printed for debugging and the
                    // transport is switched off.
                    setActive(false);
                }
            }

            if ((stmP2P == getTransportMode()) || (stmClient == getTransportMode())) {
                senderThread = new MCUDPSenderThread(true);
                try {
                    senderThread.initialize(this);
                    senderThread.start();
                } catch (Exception e) {
                    senderThread = null;
                    MCGlobals.DEBUG_STACKTRACE(e);
                    setActive(false);
                }

            }
        } else {
            // Disabling UDP Transport
            if (null != senderThread) {
                // Each thread is only marked as terminated and not waited for, so it may still be
                // running briefly after its reference is cleared.
                senderThread.setTerminated();
                senderThread = null;
            }

            if (null != receiverThread) {
                receiverThread.setTerminated();
                receiverThread = null;
            }

            // Clearing the transport queue
            criticalSection.enter();
            
            try {
                // The loop ends only if cancelMessageByID removes the entry at the head of
                // outgoingQueue each time it is called.
                while (outgoingQueue.size() > 0) {
                    cancelMessageByID(((MCMessageInfo) outgoingQueue.elementAt(0)).getMessage().getMsgID(),
                            EMCError.Shutdown);
                }
            } finally {
                criticalSection.leave();
            }
        }
        
    }

    /**
     * Constructor
     */
    public MCUDPTransport() {
        defaultTransportName = "UDP";

        // A new transport starts inactive, so no threads run until setActive(true) is called.
        setActive(false);
    }

    public void destroy() {
        // Calling destroy stops both threads and cancels every queued message through doSetActive.
        setActive(false);
    }

    /**
     * Overloaded methods
     */
    protected void cancelMessageInSender(MCMessageInfo info) {
        if (null != senderThread) {
            // This does nothing when no sender thread exists, for example in stmServer mode. Only
            // one ID is stored, so a later call replaces an earlier one.
            senderThread.cancelID = info.getMessage().getMsgID();
        }
    }

    protected void messageReceived(MCMessageInfo info) {
        // Received data messages are handled by the base class without any UDP-specific steps.
        super.messageReceived(info);
    }
    
    protected void replyReceived(MCMessageInfo info) {
        // Replies are handled by the base class in the same way.
        super.replyReceived(info);
    }
}
