/*
 * Immutable record handed to each MCSocketCreationListener: the factory that fired it, the new
 * socket, and its side, which MCSocketFactory sets to MCSocket.issClient or MCSocket.issServer.
 */
package org.quarolio.MsgConnectME.MCSock;

public class MCSocketCreationEvent
{
    private MCSocketFactory sender;
    private MCSocket socket;
    private byte socketSide;

    public MCSocketCreationEvent(MCSocketFactory aSender, MCSocket aSocket, byte aSocketSide)
    {
        sender = aSender;
        socket = aSocket;
        socketSide = aSocketSide;
    }

    public MCSocketFactory getSender()
    {
        return sender;
    }

    public MCSocket getSocket()
    {
        return socket;
    }

    public byte getSocketSide()
    {
        return socketSide;
    }
}
