/*
 * Callback that receives a SocketConnectedEvent and returns a boolean result.
 */
package org.quarolio.MsgConnectME.MCSocket;

public interface SocketConnectedListener {
	boolean socketConnected(SocketConnectedEvent sce);
}
