/*
 * Implementations receive the sender object and the affected message, and return nothing.
 */
package org.quarolio.MsgConnectME.MCBase;

/**
 * Callback invoked for a message on timeout.
 */
public interface MCTimeoutProc
{
	void timeoutProc(Object sender, MCMessage message);
}
