package org.quarolio.MsgConnectME.MCBase;

import java.util.Vector;

import org.quarolio.MsgConnectME.MCGlobals;

/**
 * Represents some certain queue (virtual queue) in local Messenger object. Messenger owns this queue and implements
 * the queue's mechanism, such as send/receive operations.
 */
public class MCQueue {
    // Fields
    private MCMessageHandlers handlers =
            new MCMessageHandlers(this);

    private MCMessenger messenger = null;

    private String queueName = null;

    /**
     * These are unhandled-message listeners, kept apart from the listeners in each handler. They
     * are called only when no handler returns true.
     */
    private Vector MCHandleMessageListeners;

    /**
     * Default constructor.
     */
    public MCQueue() {
        super();
        queueName = "";
    }

    /**
     * Constructor
     */
    public MCQueue(String queueName) {
        super();
        this.queueName = queueName;
    }

    /**
     * Method sets the collection of MessageHandler objects in the current Queue.
     */
    public void setHandlers(MCMessageHandlers handlers) {
        // The contents are copied into the queue's own collection, so getHandlers keeps returning
        // the same object.
        this.handlers.assign(handlers);
    }

    /**
     * Method returns the collection of MessageHandler objects in the current Queue.
     *
     * @see #setHandlers
     */
    public MCMessageHandlers getHandlers() {
        return handlers;
    }

    /**
     * Defines the Messenger object that contains the current Queue object.
     */
    public void setMessenger(MCMessenger value) {
        // Assigning the current messenger again does nothing. Otherwise the queue leaves the old
        // messenger before joining the new one. Null only detaches it.
        if (messenger == value) return;
        if ((messenger != null) && (messenger != value))
            messenger.removeQueue(this);
        messenger = value;
        if (messenger != null)
            messenger.addQueue(this);
    }

    public MCMessenger getMessenger() {
        return messenger;
    }

    /**
     * Sets queue name. The queue name can be used by Messenger object to get
     * a reference to the Queue object.
     *
     * @see #getQueueName
     */
    public void setQueueName(String name) {
        queueName = name;
    }

    /**
     * Gets queue name.
     *
     * @see #setQueueName
     */
    public String getQueueName() {
        return queueName;
    }

    /**
     * Processes incoming MCMessage object depending on the message code. The
     * queue has handlers to process messages whose codes fall in particular ranges.
     */
    protected void processMessage(MCMessageInfo info) {
        // Requires a messenger. Handlers are tried in collection order, and the unhandled
        // listeners run only if none of them returns true.
        boolean handled = false;
        MCMessageHandler mh;

        if (messenger == null) {
            MCGlobals.DEBUG_PRINTLN("Error in MCQueue.processMessage. Queue does not belong to any messenger.");
            throw new java.lang.NullPointerException("Queue does not belong to any messenger.");
        }
        for (int i = 0; i < handlers.size(); i++) {
            mh = handlers.getItems(i);
            // The range includes both ends. For example, low 100 and high 199 match codes 100
            // through 199.
            if ((mh.getMsgCodeHigh() >= info.getMessage().getMsgCode()) &&
                    (mh.getMsgCodeLow() <= info.getMessage().getMsgCode()) &&
                    (mh.getEnabled()))
                handled = mh.fireMessage(new MCHandleMessageEvent(this, info.getMessage()));
            if (handled)
                break;
        }
        if (!handled) {
            MCGlobals.DEBUG_PRINTLN("MCQueue.processMessage. Message " + info.getMessage().getMsgCode() + " -- calling unhandled filter.");
            handled = fireUnhandledMessage(new MCHandleMessageEvent(this, info.getMessage()));
            if (!handled) {
                // If no listener handled the message, its result is reset to 0 before the
                // messenger is told.
                info.getMessage().setResult(0);
            }
        }
        // The messenger is told even for unhandled messages. An EMCError is only logged and is not
        // passed to the caller.
        try {
            messenger.messageProcessed(info.getMessage());
        } catch (EMCError e) {
            MCGlobals.DEBUG_STACKTRACE(e);
        }
    }


    public void removeUnhandledMessageListener(MCHandleMessageListener l) {
        if ((MCHandleMessageListeners != null) && (MCHandleMessageListeners.contains(l))) {
            synchronized (MCHandleMessageListeners) {
                MCHandleMessageListeners.removeElement(l);
            }
        }
    }

    public void addUnhandledMessageListener(MCHandleMessageListener l) {
        if (MCHandleMessageListeners == null)
            MCHandleMessageListeners = new Vector();
        if (!MCHandleMessageListeners.contains(l)) {
            synchronized (MCHandleMessageListeners) {
                MCHandleMessageListeners.addElement(l);
            }
        }
    }

    /**
     * Same rules as MCMessageHandler.fireMessage: listeners run in insertion order, and the first
     * true stops the loop.
     */
    protected boolean fireUnhandledMessage(MCHandleMessageEvent e) {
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
                    if (res) break;
                }
            }

        }
        return res;
    }
}
