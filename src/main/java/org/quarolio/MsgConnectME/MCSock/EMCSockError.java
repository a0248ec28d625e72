/*
 * Defines the socket-layer error codes 201 to 209 and an exception that turns a code into a
 * readable message. The static lookup handles only these codes and hands every other value to
 * EMCError's own lookup, so base error codes keep their base messages.
 */
package org.quarolio.MsgConnectME.MCSock;

import org.quarolio.MsgConnectME.MCBase.EMCError;

public class EMCSockError extends EMCError { 
  public static final int MCError_NotASocket = 201;
  public static final int MCError_WrongSocketState = 202;
  public static final int MCError_SockInitFailed = 203;
  public static final int MCError_InvalidAddress = 204;
  public static final int MCError_ConnectionFailed = 205;
  public static final int MCError_ConnectionLost = 206;
  public static final int MCError_InvalidLocalPort = 207;
  public static final int MCError_InvalidRemotePort = 208;
  public static final int MCError_WrongSocketType = 209;
  
  public EMCSockError(int errorCode) {
    // The message must be resolved before the superclass constructor runs, hence the static
    // helper; the inherited errorCode field is set afterwards so callers can test the numeric
    // code.
    super(getMessageFromErrorCode(errorCode));
    this.errorCode = errorCode;
  }
  
  public EMCSockError(String msg) {
    // Free-text form: no code is assigned here, so errorCode keeps whatever EMCError gives it.
    super(msg);
  }
  
  protected static String getMessageFromErrorCode(int errorCode) {
    String result = null;
    switch (errorCode) {
      case MCError_NotASocket: 
        result = "Operation called on invalid socket.";
        break;        
      case MCError_WrongSocketState: 
        result = "Socket is in state that is not acceptable for current operation.";
        break;                
      case MCError_SockInitFailed: 
        result = "Failed to initialize socket.";
        break;  
      case MCError_InvalidAddress: 
        result = "Invalid address specified.";
        break;   
      case MCError_ConnectionFailed:
        result = "Connection failed.";
        break;        
      case MCError_ConnectionLost:
        result = "Connection to remote host was lost.";
        break;
      case MCError_InvalidLocalPort:
        result = "Invalid local port specified.";
        break;
      case MCError_InvalidRemotePort:
        result = "Invalid remote port specified.";
        break;
      case MCError_WrongSocketType:
        result = "Wrong socket type.";
        break;
      default:
    	// Any code outside 201 to 209 is passed to the base class lookup.
    	result = EMCError.getMessageFromErrorCode(errorCode);
    	
    }
    return result;
  }
}
