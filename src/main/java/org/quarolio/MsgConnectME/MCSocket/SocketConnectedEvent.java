/*
 * Carries the direction, remote host and remote port of a newly connected socket. It also holds an
 * AllowConnection flag that starts from the constructor argument and can be changed with
 * setAllowConnection. The source argument is not stored.
 */
package org.quarolio.MsgConnectME.MCSocket;

public class SocketConnectedEvent  {
	  private String RemoteHost = "";
	  private int RemotePort = 0;
	  private int Direction = 0;
	
	  public SocketConnectedEvent( Object source,int direction,String remoteHost,int remotePort,
		  boolean allowConnection) {
	    
	    Direction = direction;
		RemoteHost = remoteHost;
		RemotePort = remotePort;
		AllowConnection = allowConnection;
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

	  public void setAllowConnection(boolean value){
		AllowConnection = value;
	  }

	  public boolean getAllowConnection(){
		return AllowConnection;
	  }
	  /**
	   * Although it is declared last, this field's initializer runs before the constructor body,
	   * so the value passed to the constructor is the one kept.
	   */
	  private boolean AllowConnection = false;
}
