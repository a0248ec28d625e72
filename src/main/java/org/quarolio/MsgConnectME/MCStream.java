package org.quarolio.MsgConnectME;

import java.io.EOFException;
import java.io.IOException;

/**
 * This class represents an abstract stream of data (array of bytes).<br>
 * It declares methods for standard integral and String types read/write, but contains no
 * implementation for them, since this implementation is stream-specific.
 */

public abstract class MCStream {
	/**
	 * A standard read/write method for stream like objects.
	 * 
	 * @param b
	 *            bytes to be written
	 * @param off
	 *            offset in <code>byte[]</code> to start writing data from
	 * @param len
	 *            length in <code>bytes</code> to write
	 * @throws IOException
	 */
	public abstract void write(byte[] b, int off, int len) throws IOException;

	/**
	 * A standard read/write method for stream like objects.
	 * 
	 * @param b
	 *            bytes to be written
	 * @throws IOException
	 */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/**
	 * An unsigned write method (8bit value).<br>
	 * The value is actually being written as an unsigned 8bit value.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void write(byte value) throws IOException {
		byte v[] = new byte[1];
		v[0] = value;
		write(v, 0, 1);
	}

	/**
	 * An unsigned write method (16bit value).<br>
	 * The value is being written as is with Little-Endian byte order.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void write(short value) throws IOException {
		byte v[] = new byte[2];
		v[0] = (byte) (value & 0x00ff);
		// The short widens to int with sign extension; the mask keeps only the high byte, e.g.
		// 0x1234 is written as 0x34, 0x12.
		v[1] = (byte) ((value >>> 8) & 0x00ff);
		write(v, 0, 2);
	}


	/**
	 * An unsigned write method (32bit value).<br>
	 * The value is being written as is with Little-Endian byte order.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void write(int value) throws IOException {
		byte v[] = new byte[4];
		v[0] = (byte) (value & 0x000000ff);
		v[1] = (byte) ((value >>> 8) & 0x000000ff);
		v[2] = (byte) ((value >>> 16) & 0x000000ff);
		v[3] = (byte) ((value >>> 24) & 0x000000ff);
		write(v, 0, 4);
	}

	/**
	 * An unsigned write method (64bit value).<br>
	 * The value is being written as is with Little-Endian byte order.
	 * 
	 * @param value
	 * @throws IOException
	 */
	public void writeLong(long value) throws IOException {
		byte v[] = new byte[8];
		for (int i = 0; i < 8; i++)
			v[i] = (byte) ((value >>> (8 * i)) & 0x00000000000000ffL);
		write(v, 0, 8);
	}

	/**
	 * An unsigned write method (time as double value).<br>
	 * time is written as a double in days: the whole part holds the days and the fractional part holds
	 * the fraction of the day.
	 * 
	 * @param time
	 *            in milliseconds from 1st January 1970.
	 * @throws IOException
	 */
	public final void writeTime(long time) throws IOException {
		// The stored value is the raw bit pattern of the double that MCTime builds, not a count of
		// milliseconds.
		long t = MCTime.Long2DateTime(time);
		writeLong(t);
	}

	/**
	 * A standard read/write method for stream like objects.
	 * 
	 * @param b
	 *            bytes to be read
	 * @param offset
	 *            offset in <code>byte[]</code> to start reading data into
	 * @param len
	 *            length in bytes to read
	 * @throws IOException
	 * @return length in bytes actually read
	 */
	public abstract int read(byte[] b, int offset, int len) throws IOException;

	/**
	 * A single read call must supply all len bytes; any shorter count throws EOFException.
	 */
	public byte[] readBytes(int len) throws IOException {
		byte[] buf = new byte[len];
		int wasRead = read(buf, 0, len);
		if (wasRead < len)
			throw new EOFException();
		return buf;
	}

	/**
	 * Unsigned read method (8bit value).
	 * 
	 * @return byte read
	 * @throws IOException
	 * @throws EOFException
	 */
	public byte readByte() throws IOException, EOFException {
		byte inByte[] = new byte[1];
		int wasRead = read(inByte, 0, 1);
		// A zero byte count is taken as end of stream.
		if (0 == wasRead)
			throw new java.io.EOFException();
		return inByte[0];
	}

	/**
	 * Unsigned read method (16bit value).
	 * 
	 * @return unsigned short read
	 * @throws IOException
	 * @throws EOFException
	 */
	public short readShort() throws IOException, EOFException {
		byte intBytes[] = new byte[2];
		int wasRead = read(intBytes, 0, 2);
		if (wasRead < 2)
			throw new java.io.EOFException();
		short result;
		// Masking with 0x00ff stops a negative byte from sign-extending before the OR; bytes 0x34,
		// 0x12 give 0x1234.
		result = (short) (intBytes[0] & 0x00ff);
		result |= ((short) (intBytes[1] & 0x00ff)) << 8;
		return result;
	}

	/**
	 * Unsigned read method (32bit value).
	 * 
	 * @return unsigned int read
	 * @throws IOException
	 * @throws EOFException
	 */
	public int readInt() throws IOException, EOFException {
		byte intBytes[] = new byte[4];
		int wasRead = read(intBytes, 0, 4);
		if (wasRead < 4)
			throw new java.io.EOFException();
		int result;
		// Each byte is masked to 0..255 before shifting, so a negative byte cannot set higher
		// bits; the low byte comes first.
		result = intBytes[0] & 0x000000ff;
		result |= (intBytes[1] & 0x000000ff) << 8;
		result |= (intBytes[2] & 0x000000ff) << 16;
		result |= (intBytes[3] & 0x000000ff) << 24;
		return result;
	}

	/**
	 * Converts one quad (4 bit) into hex symbol
	 * 
	 * @param quad
	 * @return
	 */
	protected char quad2hex(byte quad) {
		// Values outside 0..15 fall through to '0'.
		switch (quad) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			return (char) (quad + '0');
		case 10:
			return 'A';
		case 11:
			return 'B';
		case 12:
			return 'C';
		case 13:
			return 'D';
		case 14:
			return 'E';
		case 15:
			return 'F';
		}
		return '0';
	}

	/**
	 * Converts one byte into the StringBuffer, low quad first.
	 * 
	 * @param arg
	 *            Byte to convert
	 * @param buffer
	 *            StringBuffer to out byte in hex format
	 */
	protected void byte2hex(byte arg, StringBuffer buffer) {

		// The low nibble is appended before the high one, so 0x3C appends "C3".
		byte halfByte = (byte) (arg & 0x0F);
		char low = quad2hex(halfByte);
		halfByte = (byte) ((arg >>> 4) & 0x0F);
		char hi = quad2hex(halfByte);
		buffer.append(low);
		buffer.append(hi);
	}

	/**
	 * Entry i keeps the low 8*(i+1) bits, which clears the sign extension above byte i when it is
	 * placed at position i.
	 */
	private static long LongBitMask[] = { 0x00000000000000ffL, 0x000000000000ffffL, 0x0000000000ffffffL,
			0x00000000ffffffffL, 0x000000ffffffffffL, 0x0000ffffffffffffL, 0x00ffffffffffffffL, 0xffffffffffffffffL, };

	/**
	 * Unsigned read method (64bit value).
	 * 
	 * @return unsigned long read
	 * @throws IOException
	 * @throws EOFException
	 */
	public long readLong() throws IOException, EOFException {
		byte longBytes[] = new byte[8];
		int wasRead = read(longBytes, 0, 8);
		if (wasRead < 8)
			throw new java.io.EOFException();
		long rez = 0;
		long b = 0;
		long tr = 0;
		for (int i = 0; i < 8; i++) {
			// The byte is sign-extended here; LongBitMask[i] drops the extended bits above its
			// position.
			b = longBytes[i];
			tr = (b << (i * 8));
			tr = (tr & LongBitMask[i]);
			rez = (rez | tr);
		}
		return rez;
	}

	/***
	 * This method is used to read a time as a double value. Time is received in days: the whole part holds the days
	 * and the fractional part holds the fraction of the day. The result is the time measured in milliseconds from
	 * 1st January 1970.
	 * 
	 * @throws EOFException
	 */
	public final long readTime() throws IOException, EOFException {
		// The eight bytes are the raw bits of a double, converted to milliseconds by MCTime.
		long l = readLong();
		long dt = MCTime.DateTime2Long(l);
		return dt;
	}

	/**
	 * Sets current position in the Stream
	 * 
	 * @param val
	 */
	public abstract void setPosition(int val) throws IOException;

	/**
	 * Gets the current position in the Stream
	 * 
	 * @return
	 */
	public abstract int getPosition() throws IOException;

	/**
	 * Gets total length of the Stream
	 * 
	 * @return
	 */
	public abstract int getLength() throws IOException;

	/**
	 * This method must release all allocated resources and drop the source reference. This method must NOT throw anything
	 * and must be absolutely safe
	 */
	public abstract void close();
}
