/*
 * Subclass that adds nothing to MCInetConnectionEntry.
 */
package org.quarolio.MsgConnectME.MCSocket;

public class MCSocketConnectionEntry extends MCInetConnectionEntry
{

}
