/*
 * Wraps one datagram connection opened in read, write or read-write mode on a given port or on a
 * system-assigned one. It offers sending to "address:port" with a size limit, and receiving into a
 * fixed-size datagram.
 */
package org.quarolio.MsgConnectME.MCUDPSocket;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

import org.quarolio.MsgConnectME.MCBase.EMCError;

public class MCUDPSocket
{
	public static final int READ = 0;
	public static final int READ_WRITE = 1;
	public static final int WRITE = 2;	
	
	/**
	 * Upper limit for sending and the buffer size for receiving; a longer incoming datagram would
	 * not fit in the receive buffer.
	 */
	public static final int DATAGRAM_PACKET_SIZE = 512;
	
	protected DatagramConnection dc = null;	
	
	/**
	 * READ and WRITE map to the connector modes of the same name; READ_WRITE and any other value
	 * open in read-write mode.
	 */
	public MCUDPSocket(int port, int mode) throws IOException
	{
		int connectorMode;
		switch (mode)
		{
		case READ:
			connectorMode = Connector.READ;
			break;
		case WRITE:
			connectorMode = Connector.WRITE;
			break;
		default:
			connectorMode = Connector.READ_WRITE;
			break;
		}
		if(port == 0)
		{
			// "datagram://:" is MIDP's system-assigned port; MicroEmulator refuses it and takes
			// ":0" for the same, so that form is tried second and both runtimes work
			try
			{
				dc = (DatagramConnection) Connector.open("datagram://:", connectorMode);
			}
			catch (IllegalArgumentException e)
			{
				dc = (DatagramConnection) Connector.open("datagram://:0", connectorMode);
			}
		}
		else
		{
			dc = (DatagramConnection) Connector.open("datagram://:"+port, connectorMode);			
		}
	}
	
	public void close() throws IOException
	{
		dc.close();
	}
	
	/**
	 * Builds a new datagram for the destination URL and sends it; any length above 512 is refused
	 * with PacketTooLarge before a datagram is built.
	 */
	public void sendTo(String address, int port, byte[] buf, int offset, int length) throws EMCError, IOException
	{		
		if(length > DATAGRAM_PACKET_SIZE)
			throw new EMCError(EMCError.PacketTooLarge);

		// The capacity is only a starting size: prefix, ':', address, and room for a five-digit
		// port.
		StringBuffer sb = new StringBuffer("datagram://".length() + 1 + address.length() + 5);
		sb.append("datagram://");
		sb.append(address);
		sb.append(':');
		sb.append(port);
		Datagram dt;
		try
		{
			dt = dc.newDatagram(length, sb.toString());
		}
		catch (IOException e)
		{
			// MicroEmulator's Datagram.setAddress takes "host:port" where MIDP has the URL
			dt = dc.newDatagram(length, sb.toString().substring("datagram://".length()));
		}
		// Only the given slice of buf is sent.
		dt.setData(buf, offset, length);
		dc.send(dt);
	}
	
	/**
	 * Blocks until a datagram arrives; the caller reads the actual byte count from getLength, not
	 * from the array size.
	 */
	public Datagram receive() throws IOException
	{
		Datagram dt = dc.newDatagram(DATAGRAM_PACKET_SIZE);
		dc.receive(dt);
		return dt;
	}
}
