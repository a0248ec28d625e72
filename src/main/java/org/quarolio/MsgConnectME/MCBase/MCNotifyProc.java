package org.quarolio.MsgConnectME.MCBase;

/**
 * Is a procedural type that enables you to define a notification-handling routine.
 */
public interface MCNotifyProc {
    /**
     * Called to notify about the processed message.
     *
     * @param userData object that is associated with the notification routine
     * @param message  to process
     */
    public void notifyProc(Object userData, MCMessage message);
}
