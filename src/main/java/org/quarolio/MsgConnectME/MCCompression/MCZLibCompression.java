/*
 * Compresses and decompresses message payloads in place with JZlib, reporting success as a boolean
 * instead of throwing. The level ranges from 0 to 9 and defaults to 0, and getID identifies this
 * scheme as 1. On failure the holder's data is left unchanged.
 */
package org.quarolio.MsgConnectME.MCCompression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.quarolio.MsgConnectME.MCBase.EMCError;
import org.quarolio.MsgConnectME.MCBase.MCBaseCompression;
import org.quarolio.MsgConnectME.MCBase.MCMessageDataHolder;
import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZInputStream;
import com.jcraft.jzlib.ZStream;

public class MCZLibCompression extends MCBaseCompression
{
	/**
	 * Level 0 makes deflate store the data without compressing it.
	 */
	private int compressionLevel = 0;
	/**
	 * One-byte output buffer reused by every compress call on this instance, so concurrent calls
	 * on one instance would share it.
	 */
	private byte[] compr = new byte[1];

	public MCZLibCompression()
	{
	}

	public MCZLibCompression(int compressionLevel) throws EMCError
	{
		setCompressionLevel(compressionLevel);
	}
	
	public void setCompressionLevel(int compressionLevel) throws EMCError
	{
		// An out-of-range level throws EMCError and keeps the previous level.
		if ((compressionLevel >= 0) && (compressionLevel <= 9))
		{
			this.compressionLevel = compressionLevel;
		}
		else
		{
			throw new EMCError();
		}
	}
	
	public int getID()
	{
		return 1;
	}

	protected boolean compress(String remote, MCMessageDataHolder data)
	{
		// Empty payloads are reported as not compressed and are left untouched.
		if (data.getDataSize() == 0)
		{
			return false;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int count = 0;
		int err = 0;
		try
		{
			ZStream c_stream = new ZStream();
			err = c_stream.deflateInit(compressionLevel);
			if (err != JZlib.Z_OK)
				throw new IOException();
			c_stream.next_in = data.getData();
			c_stream.next_in_index = 0;
			c_stream.next_out = compr;
			c_stream.next_out_index = 0;
			// Each deflate call gets at most one input byte and one output byte; this loop runs
			// until every input byte has been consumed.
			while (c_stream.total_in != data.getData().length)
			{
				c_stream.avail_out = 1;
				c_stream.avail_in = 1;
				err = c_stream.deflate(JZlib.Z_NO_FLUSH);
				if (err != JZlib.Z_OK)
					throw new IOException();
				// count holds the bytes already copied to baos. With avail_out set to 1, total_out
				// grows by at most one per call, so a single compr byte is appended and the output
				// index is reset.
				if (c_stream.total_out > count)
				{
					count++;
					baos.write(compr);
					c_stream.next_out_index = 0;
				}
			}
			// Z_FINISH must be repeated until Z_STREAM_END, because each call can emit only one
			// pending byte.
			while (true)
			{
				c_stream.avail_out = 1;
				err = c_stream.deflate(JZlib.Z_FINISH);
				if (c_stream.total_out > count)
				{
					count++;
					baos.write(compr);
					c_stream.next_out_index = 0;
				}
				if (err == JZlib.Z_STREAM_END)
					break;
				if (err != JZlib.Z_OK)
					throw new IOException();
			}
			err = c_stream.deflateEnd();
			if (err != JZlib.Z_OK)
				throw new IOException();
			data.setData(baos.toByteArray());
		}
		catch (IOException e)
		{
			// Any nonzero status ends up here as the sentinel that makes compress return false.
			err = Integer.MAX_VALUE;
		}
		finally
		{
			try
			{
				baos.close();
			}
			catch (IOException ex)
			{
				;
			}
		}
		if (err == Integer.MAX_VALUE)
			return false;
		return true;
	}

	protected boolean decompress(String remote, MCMessageDataHolder data)
	{
		// Inflates the payload one byte at a time until end of stream; a read error returns false.
		ZInputStream zis = new ZInputStream(new ByteArrayInputStream(data.getData()));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		boolean ret = true;
		int i = 0;
		try
		{
			while ((i = zis.read()) != -1)
				baos.write(i);
			// The payload is replaced only after the whole stream has been read.
			data.setData(baos.toByteArray());
		}
		catch (IOException e)
		{
			ret = false;
		}
		finally
		{
			try
			{
				zis.close();
			}
			catch (IOException ex)
			{
				;
			}
		}
		return ret;
	}
}
