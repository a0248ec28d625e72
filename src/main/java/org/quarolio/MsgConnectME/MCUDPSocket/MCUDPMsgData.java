/*
 * Carries one outgoing datagram from prepareMessage to sendMessage: the message info, the state it
 * had before being marked waiting (-1 until set), and the encoded bytes.
 */
package org.quarolio.MsgConnectME.MCUDPSocket;

import org.quarolio.MsgConnectME.MCBase.MCMessageInfo;

public class MCUDPMsgData {
	protected MCMessageInfo info;
	protected byte infoState = -1;
	protected byte[] data;

	public void setInfo(MCMessageInfo value) {
		info = value;
	}

	public MCMessageInfo getInfo() {
		return info;
	}

	public void setData(byte[] value) {
		data = value;
	}

	public byte[] getData() {
		return data;
	}

	public void setInfoState(byte value) {
		infoState = value;
	}

	public byte getInfoState() {
		return infoState;
	}
}
