/*
 * A growable in-memory byte stream with one cursor shared by reads and writes. Write overwrites or
 * extends at the cursor, read copies from it, and setPosition moves it.
 */
package org.quarolio.MsgConnectME;

public class MCMemStream extends MCStream
{
	byte[]	storage = null;
	int		position = 0;
	int		size = 0;

	//================================== public =================================
	public MCMemStream()
	{
	}

	public void write(byte[] data, int offset, int len)
	{
		if(null  != storage)
		{
			if(storage.length < position+len)
			{
				// Storage grows to about 7/3 of its length, so a length of 30 becomes 30+40+1 =
				// 71, or to exactly position+len if that is larger.
				int	newCap	=	(storage.length) + (storage.length*4/3)+1;

				if(newCap	<	position+len)
				{										
					newCap = position+len;
				}
				byte[] temp = new byte[newCap];

				// Only the first size bytes hold data, so only those are copied.
				System.arraycopy(storage,0,temp,0,size);
				storage	=	temp;
				temp = null;
			}			
			System.arraycopy(data,offset,storage,position,len);

			if(position+len > size) size = position+len;
		}
		else
		{
			// The first write sizes storage to exactly len and places the bytes at index 0.
			storage = new byte[len];
			System.arraycopy(data,offset,storage,0,len);
			size = len;
		}
		position	+=	len;
	}

	public int read(byte[] data, int offset, int len)
	{
		// At most size-position bytes are copied, so the method returns 0 once the cursor reaches
		// the end.
		int	toRead	=	size - position;
		
		toRead	=	(toRead	>	len)?len:toRead;
		
		System.arraycopy(storage,position,data,offset,toRead);

		position	+=	toRead;
		
		return	toRead;
	}

	public void setPosition(int pos)
	{
		position = pos;
	}

	public int getPosition()
	{
		return position;
	}

	public int getLength()
	{
		return size;
	}

	public void close()
	{
		// Drops the storage, so a later write starts a new array.
		position = 0;
		size	=	0;
		storage	=	null;
	}

	public byte[] toByteArray()
	{
		byte[] result = new byte[size];
		if(null != storage) System.arraycopy(storage,0,result,0,size);
		return result;
	}

}
