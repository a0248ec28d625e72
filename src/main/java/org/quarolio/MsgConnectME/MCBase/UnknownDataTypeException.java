/*
 * Unchecked exception with no message or cause, so callers need not declare it.
 */
package org.quarolio.MsgConnectME.MCBase;

public class UnknownDataTypeException extends RuntimeException
{
	public UnknownDataTypeException()
	{
	}
}
