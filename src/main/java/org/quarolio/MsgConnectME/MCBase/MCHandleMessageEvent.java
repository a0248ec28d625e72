package org.quarolio.MsgConnectME.MCBase;

/**
 * Provides data for the event that is being raised when a message gets into some queue in the Messenger object.
 */
public class MCHandleMessageEvent {    // Fields
    private MCQueue sender;

    private MCMessage message;

    /**
     * Creates MCHandleMessageEvent object passed to MCHandleMessageListener
     *
     * @param aSender  queue object
     * @param aMessage message
     */
    public MCHandleMessageEvent(MCQueue aSender, MCMessage aMessage) {
        super();
        // Both references are kept as passed, including null, so a listener sees the same message
        // object the queue holds and any change it makes is visible to the listeners after it.
        sender = aSender;
        message = aMessage;
    }

    /**
     * Method returns sender queue object
     *
     * @return sender object
     */
    public MCQueue getSender() {
        return sender;
    }

    /**
     * Method returns the message which is passed to the event at the moment
     *
     * @return event's message
     */
    public MCMessage getMessage() {
        return message;
    }
}
