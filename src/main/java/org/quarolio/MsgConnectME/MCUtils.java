/*
 * Byte-order helpers for 32-bit ints.
 */
package org.quarolio.MsgConnectME;

public class MCUtils {
    /**
     * Reverses byte order, e.g. 0x11223344 becomes 0x44332211.
     */
    public static int swapInt32(int value)
    {
    	int result = 0;
	    result = (value & 0xFF000000) >>> 24;
	    result |= (value & 0x00FF0000) >>> 8;
    	result |= (value & 0x0000FF00) << 8;
	    result |= (value & 0x000000FF) << 24;
	    
	    return result;
    }
    
    /**
     * Reads four bytes little-endian from offset; offset+3 must be inside source.
     */
    public static int bytesToInt32(byte[] source, int offset)
    {
    	int result = 0;
	    result = (source[offset + 0] & 0xFF );
    	result |= ((source[offset + 1] & 0xFF ) << 8);
	    result |= ((source[offset + 2] & 0xFF ) << 16);
    	result |= ((source[offset + 3] & 0xFF ) << 24);
	    return result;
    }

}
