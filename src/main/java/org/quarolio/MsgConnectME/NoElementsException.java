/*
 * Checked exception with no message or cause.
 */
package org.quarolio.MsgConnectME;

public class NoElementsException extends Exception {

	public NoElementsException() {
		super();
	}
}
