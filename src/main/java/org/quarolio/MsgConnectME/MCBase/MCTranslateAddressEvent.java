/*
 * Carries the address being translated and lets a listener answer. MCRouter returns routeTo
 * directly when a listener handled the event and left useDefaultRoutingTable false; otherwise it
 * falls back to its rule table.
 */
package org.quarolio.MsgConnectME.MCBase;

/**
 * Event passed to listeners when a router translates an address
 */
public class MCTranslateAddressEvent
{
	private MCBaseRouter sender;
	private String address;
	/**
	 * Stays "" unless a listener sets it, so a handled event with no route translates to "".
	 */
	private String routeTo = "";
	private boolean useDefaultRoutingTable = false;

	public MCTranslateAddressEvent(MCBaseRouter aSender, String anAddress)
	{
		sender = aSender;
		address = anAddress;
	}

	public MCBaseRouter getSender()
	{
		return sender;
	}

	public String getAddress()
	{
		return address;
	}

	public String getRouteTo()
	{
		return routeTo;
	}

	public void setRouteTo(String aRouteTo)
	{
		routeTo = aRouteTo;
	}

	public boolean getUseDefaultRoutingTable()
	{
		return useDefaultRoutingTable;
	}

	public void setUseDefaultRoutingTable(boolean aUseDefaultRoutingTable)
	{
		useDefaultRoutingTable = aUseDefaultRoutingTable;
	}
}
