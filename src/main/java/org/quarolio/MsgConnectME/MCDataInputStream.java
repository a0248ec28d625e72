/*
 * Reads little-endian integers and times from a wrapped InputStream, throwing EOFException when
 * the stream ends partway through a value.
 */
package org.quarolio.MsgConnectME;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MCDataInputStream
{
	private InputStream is;

	//================================== public =================================
	public MCDataInputStream(InputStream _is)
	{
			is = _is;
	}

	/* Reads a little-endian 32-bit integer */
	public final int readInt() throws IOException, EOFException
	{
		int b = 0;
		int rez = 0;

		for(int i=0; i<4; i++)
		{
			if((b = is.read()) == -1) throw new EOFException();
			// Byte i fills bits 8i to 8i+7, so the bytes 01 02 00 00 give 0x0201, which is 513.
			rez |= b << (i*8);
		}

		return rez;
	}

	/* Reads a little-endian 64-bit integer */
	public final long readLong() throws IOException, EOFException
	{
		int b = 0;
		long rez = 0;

		for(int i=0; i<8; i++)
		{
			if((b = is.read()) == -1) throw new EOFException();
			// The cast to long is needed because an int shifted by 32 or more wraps, which would
			// lose the upper four bytes.
			rez |= ((long)b) << (i*8);
		}

		return rez;
	}
    
	public int read(byte[] b, int off, int len) throws IOException
	{
		// Like InputStream.read, this may return fewer than len bytes, or -1 at the end of the
		// stream.
		return is.read(b, off, len);
	}

	public final long readTime() throws IOException, EOFException
	{
		long l = readLong();
		// The raw 64-bit value goes through MCTime.DateTime2Long before it is returned.
		return MCTime.DateTime2Long(l);
	}

	public void close() throws IOException
	{
		if(is != null)
		{
			is.close();
		}
	}
}

// EOF
