/*
 * A first-in, first-out byte buffer: append adds bytes at the tail, getData takes them from the
 * head, and returnData pushes bytes back in front. The live bytes are the m_length bytes of
 * m_buffer starting at m_offset.
 */
package org.quarolio.MsgConnectME;

public class MCReturnedDataBuffer
{
	private static final int MAX_BUFFER_LEN = 0x7698;

	private byte[]	m_buffer = null;
	private int		m_offset = 0;
	private int		m_length = 0;

	//================================== public =================================
	public MCReturnedDataBuffer()
	{
	}

	public void append(byte[] buf, int len)
	{
		if(len == 0) return;
		
		if(m_buffer == null)
		{
			m_buffer = new byte[len];
			m_length = len;
			System.arraycopy(buf, 0, m_buffer, 0, len);
		}
		else
		{
			// Each append copies the live bytes into a new array of exactly the needed size, which
			// discards the consumed space before m_offset.
			byte[] newBuf = new byte[m_length + len];

			System.arraycopy(m_buffer, m_offset, newBuf, 0, m_length);
			System.arraycopy(buf, 0, newBuf, m_length, len);

			m_offset = 0;
			m_length = newBuf.length;
			m_buffer = newBuf;
		}
	}

	/* Puts data back in front of the buffered data */
	public void returnData(byte[] buf, int offset, int len)
	{
		if(len == 0) return;
				
		if(m_buffer == null)
		{
			m_buffer = new byte[len];
			m_length = len;
			System.arraycopy(buf, offset, m_buffer, 0, len);
		}
		else
		if(m_offset >= len)
		{
			// There is enough consumed space before m_offset, so the returned bytes are written
			// just ahead of it without reallocating.
			System.arraycopy(buf, offset, m_buffer, m_offset - len, len);
			m_offset -= len;
			m_length += len;
		}
		else
		{
			// Otherwise a new array holds the returned bytes followed by the live ones.
			byte[] newBuf = new byte[m_length + len];

			System.arraycopy(buf, offset, newBuf, 0, len);
			System.arraycopy(m_buffer, m_offset, newBuf, len, m_length);

			m_offset = 0;
			m_length = newBuf.length;
			m_buffer = newBuf;
		}
	}

	public int getData(byte[] buf, int offset, int len)
	{
		if(len == 0 || m_buffer == null) return 0;
			
		// The result is capped at the buffered count: with 10 bytes buffered and len 4, it returns
		// 4, m_offset advances by 4 and 6 bytes remain.
		int ret = Math.min(len, m_length);
		System.arraycopy(m_buffer, m_offset, buf, offset, ret);
		
		m_offset += ret;
		m_length -= ret;

		if(m_length == 0)
		{
			m_length = 0;
			m_offset = 0;
			// Once the buffer is empty, the cursor returns to 0 and an array larger than
			// MAX_BUFFER_LEN is released, while a smaller one stays referenced.
			if(m_buffer.length > MAX_BUFFER_LEN) m_buffer = null;
		}

		return ret;		
	}

	public int length()
	{
		return m_length;
	}
}

// EOF
