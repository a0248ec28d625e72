/*
 * Translates addresses of the form "transport:address" into route strings, using a Vector of rules
 * stored as "address=route" text. Registered listeners get the first chance through
 * fireTranslateAddress; the rule table is used only when none handled the address or one asked for
 * the table anyway. The public methods are synchronized on the router, so lookups and rule edits
 * do not interleave.
 */
package org.quarolio.MsgConnectME.MCBase;

import java.util.Vector;

public class MCRouter extends MCBaseRouter {

	// a rule is stored as "address=route"
	protected String getKey(int i) {
		// Returns the text before the first '=', for example "sms:*" from "sms:*=gsm", or null
		// when the entry has no '='.
		String value = (String) fRoutingTable.elementAt(i);
		int j = value.indexOf('=');
		if (j == -1)
			return null;
		else
			return value.substring(0, j);
	}

	/**
	 * Returns the text after the first '=', for example "gsm" from "sms:*=gsm". Only the first '='
	 * is used to split, so a route may itself contain '='.
	 */
	protected String getByIndex(int i) {
		String value = (String) fRoutingTable.elementAt(i);
		int j = value.indexOf('=');
		if (j == -1)
			return null;
		else
			return value.substring((j + 1), value.length());
	}

	/**
	 * Case-insensitive key search that returns the index of the first match, or -1. Because of
	 * this, "SMS:1" and "sms:1" count as the same rule.
	 */
	protected int indexOfKey(String aKey) {
		String sKey = aKey.toLowerCase();
		for (int i = 0; i < fRoutingTable.size(); i++) {
			String value = (String) fRoutingTable.elementAt(i);
			int j = value.indexOf('=');
			if (j != -1) {
				String key = value.substring(0, j).toLowerCase();
				if (key.equals(sKey))
					return i;
			}
		}
		return -1;
	}

	protected Vector fRoutingTable = new Vector();

	/**
	 * Address is expected to contain ':'. Both halves are lowercased, and the rules are scanned in
	 * insertion order, with the first match winning. Example: with rules "sms:*=a" then
	 * "sms:555=b", "SMS:555" yields "a". The result is "" when nothing matches or either half is
	 * empty.
	 */
	public synchronized String TranslateAddress(String Address) {
		String result = "";
		MCTranslateAddressEvent e = new MCTranslateAddressEvent(this, Address);
		// the rules apply unless a listener handled the address
		if (fireTranslateAddress(e) && e.getUseDefaultRoutingTable() == false)
			return e.getRouteTo();

		String transportPart = "";
		String addressPart = "";
		int j = Address.indexOf(':');
		transportPart = Address.substring(0, j).toLowerCase();
		addressPart = Address.substring((j + 1), Address.length()).toLowerCase();

		// find in routing table
		if ((transportPart.length() > 0) && (addressPart.length() > 0)) {
			for (int i = 0; i < fRoutingTable.size(); i++) {
				// get address (with possible wildcards) from routing table
				String ad = getKey(i);
				// get transport from address
				j = ad.indexOf(':');
				String tp = ad.substring(0, j).toLowerCase();
				// get address part
				String ap = ad.substring((j + 1), ad.length()).toLowerCase();
				if (transportPart.equals(tp) == true) // transport parts equals
				{
					// Only a whole "*" address part acts as a wildcard; any other address part
					// must equal the address exactly after lowercasing.
					if ((ap.equals("*") == true) // address parts compare
							|| (addressPart.equals(ap) == true)) {
						result = getByIndex(i);
						return result;
					}
				}
			}
		}

		return result;
	}

	/**
	 * An existing rule for the address is removed first. An empty RouteTo then only deletes it.
	 * Otherwise the new rule is appended at the end, so replacing a rule moves it to the back of
	 * the priority order.
	 */
	public synchronized void SetRoutingRule(String Address, String RouteTo) {
		int i = indexOfKey(Address);
		if (i != -1) {
			fRoutingTable.removeElementAt(i);
			if (RouteTo.length() == 0)
				return;
		}

		String Value = new StringBuffer().append(Address).append("=").append(RouteTo).toString();
		fRoutingTable.addElement(Value);
	}

	public synchronized void ClearRoutingRules() {
		fRoutingTable.removeAllElements();
	}
}
