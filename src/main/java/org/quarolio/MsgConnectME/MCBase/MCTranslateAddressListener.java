/*
 * Implemented by code that answers MCRouter address lookups by filling the event's route fields.
 */
package org.quarolio.MsgConnectME.MCBase;

public interface MCTranslateAddressListener
{
	boolean translateAddress(MCTranslateAddressEvent event);
}
