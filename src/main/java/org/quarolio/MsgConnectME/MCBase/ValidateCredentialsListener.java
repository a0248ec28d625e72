/*
 * Decides whether the credentials of a received message are accepted for delivery.
 */
package org.quarolio.MsgConnectME.MCBase;

public interface ValidateCredentialsListener
{
	boolean ValidateCredentials(ValidateCredentialsEvent event);
}
