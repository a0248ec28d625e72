/*
 * Frames a message by prefixing its payload with a 4-byte Adler-32 checksum on seal, and on unseal
 * recomputes the checksum over everything after those 4 bytes, compares it, and strips the prefix.
 * Both directions go through adlerBuffer, which folds adler over each byte starting from 1, so
 * both peers must use this same sealing (ID 1) for the prefix to match.
 */
package org.quarolio.MsgConnectME.MCSealing;

import org.quarolio.MsgConnectME.MCBase.MCBaseSealing;
import org.quarolio.MsgConnectME.MCBase.MCMessageDataHolder;

/**
 * The utility implements Adler sealing on the data holder
 *
 */
public class MCAdlerSealing extends MCBaseSealing {

	/**
	 * Modulus used by the Adler-32 checksum.
	 */
	private final static int ADLER_PRIME = 65521;

	/**
	 * Returns sealing algorithm ID 
	 */
	@Override
  public int getID() {
		return 1;
	}

	/**
	 * Seals data holder
	 * 
	 * @param data
	 *            the data holder
	 * @return true, if successful
	 */
	@Override
  protected boolean seal(String remote, MCMessageDataHolder data) {
		// Empty payloads are refused, which matches unseal's need for at least one byte after the
		// prefix.
		if (data.getDataSize() == 0) return false;
		byte [] inData = data.getData();
		byte [] outData = new byte [data.getDataSize() + 4];
		// build checksum
		int checksum = 1;
		checksum = adlerBuffer(checksum, inData, 0, inData.length);
		// The checksum is written little-endian, with byte 0 holding the lowest 8 bits; for the
		// single byte 0x61 the value is 0x00620062, stored as 62 00 62 00.
		for (int i = 0 ; i < 4 ; ++i)
			outData[i] = (byte)(checksum >>> (i * 8));
		// copy contents
		for (int i = 0 ; i < data.getDataSize() ; ++i)
			outData[i + 4] = inData[i];
		// put result to the data holder
		data.setData(outData);
		return true;
	}
	
	/**
	 * Unseals data holder.
	 * 
	 * @param data
	 *            the data holder
	 * @return true, if successful
	 */
	@Override
  protected boolean unseal(String remote, MCMessageDataHolder data) {
		// Four prefix bytes plus at least one payload byte are needed; a shorter holder or a
		// checksum mismatch returns false and leaves the data untouched.
		if (data.getDataSize() < 5) return false;
		byte [] inData = data.getData();
		// build checksum
		int checksum = 1;
		checksum = adlerBuffer(checksum, inData, 4, inData.length - 4);
		// get sent checksum
		int firstInt = 0;
		// Reassembles the prefix in the same little-endian order seal wrote it; masking with 0xff
		// stops negative bytes from sign-extending into the higher bits.
		for (int i = 0 ; i < 4 ; ++i) {
			int byteValue = inData[i] & 0xff;
			firstInt |= byteValue << (i * 8);	
		}
		// compare
		if (firstInt != checksum) return false;
		// check passed
		byte [] outData = new byte [inData.length - 4];
		for (int i = 0 ; i < inData.length - 4 ; ++i)
			outData[i] = inData[i + 4];
		data.setData(outData);
		return true;		
	}
	
	/**
	 * Performs Adler transformation on byte
	 */
  // parameters: adlerValue - previous adler value.
	//             b - current byte
	private int adler(int adlerValue, byte b) {
		// extract from the adler value
		int low = adlerValue & 0xffff;
		// extract current value
		int byteValue = b & 0xff;
		// update low
		low += byteValue;
		// low is the running byte sum mod 65521 and hi is the sum of every low so far, also mod
		// 65521; starting from 1, the byte 97 gives low 98 and hi 98.
		low %= ADLER_PRIME;
		// extract hi
		int hi = (adlerValue >>> 16) & 0xffff;
		// update hi
		hi += low;
		hi %= ADLER_PRIME;
		// combine low and hi
		int result = (hi << 16) + low; 
		return result;
	}
	
	/**
	 * Calculates Adler32 buffer value
	 */
	private int adlerBuffer (int initialAdler, byte [] buffer, 
													 int offset, int length) {
		int adlerValue = initialAdler;
		for (int i = 0 ; i < length ; ++i) {
			adlerValue = adler(adlerValue, buffer[i + offset]);
		}
		return adlerValue;
	}
}
