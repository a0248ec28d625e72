package org.quarolio.MsgConnectME.MCBase;

import java.util.Vector;

/**
 * Stores the message code range and the listeners notified when a message with a code in this range
 * is processed by a Queue. The Queue iterates through its message handlers collection and applies
 * every enabled handler whose MsgCodeLow and MsgCodeHigh bounds include the message code.
 * @see MCQueue
 */
public class MCMessageHandler {
    // Fields
    private boolean enabled = true;
    /**
     * Both bounds default to 0, so a new handler matches only message code 0 until the range is
     * set.
     */
    private int msgCodeHigh = 0;
    private int msgCodeLow = 0;
    protected Vector MCHandleMessageListeners;

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void removeMessageListener(MCHandleMessageListener l) {
        if ((MCHandleMessageListeners != null) && (MCHandleMessageListeners.contains(l))) {
            synchronized (MCHandleMessageListeners) {
                MCHandleMessageListeners.removeElement(l);
            }
        }
    }

    /**
     * The list is created on first use. A listener already present is not added again, so it is
     * called at most once per message by this handler.
     */
    public void addMessageListener(MCHandleMessageListener l) {
        if (MCHandleMessageListeners == null)
            MCHandleMessageListeners = new Vector();
        if (!MCHandleMessageListeners.contains(l)) {
            synchronized (MCHandleMessageListeners) {
                MCHandleMessageListeners.addElement(l);
            }
        }
    }

    /**
     * Listeners are called in the order they were added, while holding the list's lock, from a copy
     * of the list, so a listener may remove itself or another one. The first one that returns true
     * stops the loop. With no listeners the result is false.
     */
    protected boolean fireMessage(MCHandleMessageEvent e) {
        boolean res = false;
        Object[] listeners;
        int count;
        if (MCHandleMessageListeners != null) {
            synchronized (MCHandleMessageListeners) {
                listeners = new Object[MCHandleMessageListeners.size()];
                MCHandleMessageListeners.copyInto(listeners);
                count = listeners.length;
                for (int i = 0; i < count; i++) {
                    res = ((MCHandleMessageListener) listeners[i]).handleMessage(e);
                    if (res)
                        break;
                }
            }

        }
        return res;
    }

    /**
     * Messages are dispatched to the current handler when true; otherwise the
     * current handler is skipped when dispatching messages.
     * The default is true.
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * MCQueue.processMessage skips a disabled handler even when the message code is in its range.
     */
    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Method returns the higher bound for the range of message codes the current handler will dispatch.
     */
    public int getMsgCodeHigh() {
        return msgCodeHigh;
    }

    public void setMsgCodeHigh(int id) {
        msgCodeHigh = id;
    }

    /**
     * Method returns the lower bound for the range of message codes the current handler will dispatch.
     */
    public int getMsgCodeLow() {
        return msgCodeLow;
    }

    public void setMsgCodeLow(int id) {
        msgCodeLow = id;
    }
}
