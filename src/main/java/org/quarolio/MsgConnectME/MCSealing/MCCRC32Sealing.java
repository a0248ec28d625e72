/*
 * Prefixes a message with a 4-byte table-driven, reflected CRC of the payload, and on unseal
 * recomputes it over the bytes after the prefix, compares, and strips it. The 256-entry lookup
 * table, its built flag and the polynomial are static and shared by all instances; each
 * constructor clears the flag, so the table is rebuilt lazily on the next crcBuffer call. The
 * running value starts at 1 with no final inversion, so both peers must use this sealing (ID 3).
 */
package org.quarolio.MsgConnectME.MCSealing;

import org.quarolio.MsgConnectME.MCBase.MCBaseSealing;
import org.quarolio.MsgConnectME.MCBase.MCMessageDataHolder;

/**
 * The utility implements CRC32 sealing on the data holder
 *
 */
public class MCCRC32Sealing extends MCBaseSealing {

  private static int CRC32_POLYNOM_INIT = 0xEDB88320;
  
  // CRC-32 polynomial value
  public static int CRC32_POLYNOMIAL = CRC32_POLYNOM_INIT; 
  
  // fast lookup table for calculating the CRC32 checksum
  private static boolean CRCTableBuilt = false;
  private static int[]   ccitt32Table  = new int[256];
  
  // Constructor
  public MCCRC32Sealing () {
    CRCTableBuilt = false;
    CRC32_POLYNOMIAL = CRC32_POLYNOM_INIT;
  }
  // Builds a fast lookup table for calculating the CCITT-32 checksum
  private static void buildCRCTable() {
    int value = 0;
    // one entry for each of the 256 possible byte values
    for(int i = 0; i < 256; i++) {
      // Each entry is the byte shifted right eight times, XORing in the polynomial whenever a 1
      // bit drops off; entry 0 stays 0, and entry 128 reaches 1 after seven shifts, so it equals
      // the polynomial.
      value = i;
      for(int j = 8; j > 0; j--)
        if((value & 1) != 0) {
          value = (value >>> 1) ^ CRC32_POLYNOMIAL;
        } else value >>>= 1;
      ccitt32Table[i] = value;
    }
    CRCTableBuilt = true;
  }

  // Updates the CCITT-32 checksum with a single byte
  // Uses a lookup table for speed
  private static int crc32(int crc, byte data) {
    // The low 8 bits of crc XOR the byte pick a table entry, and the remaining 24 bits shifted
    // down are mixed in; with crc 1 and byte 0x01 the index is 0, so the result is 0.
    return ccitt32Table[(crc ^ (data & 0xff)) & 0xff] ^ ((crc >>>8) & 0xFFFFFF);
  }  
	/**
   * Calculates CRC32 buffer value
   */
  public static int crcBuffer (int initialCRC, byte [] buffer, 
                               int offset, int length) {
    int crcValue = initialCRC;
    // Builds the table on first use, or again after a constructor has cleared the flag.
    if (false == CRCTableBuilt)
      buildCRCTable();
    
    for (int i = 0 ; i < length ; ++i) {
      crcValue = crc32(crcValue, buffer[i + offset]);
    }
    return crcValue;
  }
  
	/**
	 * Returns sealing algorithm ID 
	 */
	@Override
  public int getID() {
		return 3;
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
		if (data.getDataSize() == 0) return false;
		byte [] inData = data.getData();
		byte [] outData = new byte [data.getDataSize() + 4];
		// build checksum
		int checksum = 1;
    checksum = crcBuffer(checksum, inData, 0, inData.length);
		// Stored little-endian, lowest byte first, the same order unseal reads it back.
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
		// Needs the 4-byte prefix and at least one payload byte; a short holder or a mismatched
		// checksum returns false without changing the data.
		if (data.getDataSize() < 5) return false;
		byte [] inData = data.getData();
		// build checksum
		int checksum = 1;
    checksum = crcBuffer(checksum, inData, 4, inData.length - 4);
		// get sent checksum
		int firstInt = 0;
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
}
