/*
 * Holds a received message and its credentials for the credential listeners;
 * MCSimpleTransport.messageReceived builds it and fails the message when validation is refused.
 */
package org.quarolio.MsgConnectME.MCBase;

public class ValidateCredentialsEvent
{
	private MCMessage message;
	private MCMessageCredentials credentials;

	/**
	 * The source argument is accepted but not stored.
	 */
	public ValidateCredentialsEvent(Object source, MCMessage aMessage, MCMessageCredentials aCredentials)
	{
		message = aMessage;
		credentials = aCredentials;
	}

	public MCMessage getMessage()
	{
		return message;
	}

	public MCMessageCredentials getCredentials()
	{
		return credentials;
	}
}
