/*
 * Callback that receives a SocketDisconnectedEvent and returns a boolean result.
 */
package org.quarolio.MsgConnectME.MCSocket;

public interface SocketDisconnectedListener {
	boolean socketDisconnected(SocketDisconnectedEvent sde); 
}
