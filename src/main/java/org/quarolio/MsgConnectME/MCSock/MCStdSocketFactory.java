/*
 * Supplies MCClientSocket instances to both MCSocketFactory creation paths, which then notify the
 * registered creation listeners.
 */
package org.quarolio.MsgConnectME.MCSock;

public class MCStdSocketFactory extends MCSocketFactory
{

    protected MCSocket doCreateClientSocket()
    {
        return new MCClientSocket();
    }

    protected MCSocket doCreateServerSocket()
    {
        return new MCClientSocket();
    }

}
