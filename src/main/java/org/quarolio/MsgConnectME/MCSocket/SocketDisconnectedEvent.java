/*
 * Read-only record of a socket disconnection holding direction, remote host and remote port, all
 * fixed by the constructor; the source argument is discarded.
 */
package org.quarolio.MsgConnectME.MCSocket;

public class SocketDisconnectedEvent {
	
	  private String RemoteHost = "";
	  private int RemotePort = 0;
	  private int Direction = 0;
	  public SocketDisconnectedEvent(Object source,int direction,String remoteHost,
		  int remotePort) {
		  
		Direction = direction;
		RemoteHost = remoteHost;
		RemotePort = remotePort;
	  
	  } 

	  public int getDirection(){
		return Direction;
	  }
	  public String getRemoteHost(){
		return RemoteHost;
	  }
	  public int getRemotePort(){
		return RemotePort;
	  }
}
