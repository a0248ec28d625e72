package org.quarolio.MsgConnectME.MCBase;

/**
 * Implements a mechanism to be notified about new messages. Implement this interface and add the listener
 * to message handlers of one or several queues. Then, when a message comes into any such
 * queue, corresponding procedure will be called automatically.
 */
public interface MCHandleMessageListener {
    /**
     * When a message gets into some queue, the queue sequentially calls the
     * MCHandleMessageListeners one by one, until some listener processes the message (returns true)
     *
     * @param e MCHandleMessageEvent data for the event
     * @return TRUE, if message was successfully processed (other listeners will not be called);
     *         FALSE - otherwise (next in queue listener will be called)
     */
    boolean handleMessage(MCHandleMessageEvent e);
}
