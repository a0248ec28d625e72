package org.quarolio.MsgConnectME.MCBase;

public interface MCErrorProc
{
    /**
     * Receives the sender object, the message and a numeric error code.
     */
    void errorProc(Object Sender, MCMessage Msg, int ErrorCode);
}
