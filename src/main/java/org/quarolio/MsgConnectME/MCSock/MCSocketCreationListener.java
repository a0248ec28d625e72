/*
 * Callback that MCSocketFactory invokes once per socket made through createClientSocket or
 * createServerSocket.
 */
package org.quarolio.MsgConnectME.MCSock;

public interface MCSocketCreationListener
{
    public void socketCreation(MCSocketCreationEvent e);
}
