/*
 * Prefixes the payload with its 16-byte MD5 digest on seal, and on unseal recomputes the digest
 * over the bytes after the first 16, compares them byte by byte, and strips the prefix. A fresh
 * MD5 object is created per call, so no state carries over between messages; ID 2 tells peers
 * which sealing was applied.
 */
package org.quarolio.MsgConnectME.MCSealing;

import org.quarolio.MsgConnectME.MCBase.MCBaseSealing;
import org.quarolio.MsgConnectME.MCBase.MCMessageDataHolder;

/**
 * This class implements MD5 sealing
 * 
 */
public class MCMD5Sealing extends MCBaseSealing {
  
  /** MD5 always creates 128-bit (16byte) digest */
  private static final int MD5_SIZE = 16;
  
  /**
   * Returns sealing algorithm ID
   */
  @Override
  public int getID() {
    return 2;
  }
  
  /**
   * Seals data holder
   * 
   * @param data
   *          the data holder
   * @return true, if successful
   */
  @Override
  protected boolean seal(String remote, MCMessageDataHolder data) {
    // Empty payloads are rejected; unseal likewise insists on at least one byte after the digest.
    if (data.getDataSize() == 0) return false;
    byte[] inData = data.getData();
    // Create MD5 digest
    MD5 md = new MD5();
    md.update(inData, 0, inData.length);
    // digest must yield at least MD5_SIZE bytes, or the copy below throws.
    byte[] result = md.digest();
    // create output data
    byte[] outData = new byte[data.getDataSize() + MD5_SIZE];
    for (int i = 0; i < MD5_SIZE; ++i) {
      outData[i] = result[i];
    }
    // append message data
    for (int i = 0; i < data.getDataSize(); ++i)
      outData[i + MD5_SIZE] = inData[i];
    // put result to the data holder
    data.setData(outData);
    return true;
  }
  
  /**
   * Unseals data holder.
   * 
   * @param data
   *          the data holder
   * @return true, if successful
   */
  @Override
  protected boolean unseal(String remote, MCMessageDataHolder data) {
    // test if we have enough data
    if (data.getDataSize() < (MD5_SIZE + 1)) return false;
    byte[] inData = data.getData();
    // extract MD5 digest
    byte[] md5in = new byte[MD5_SIZE];
    for (int i = 0; i < MD5_SIZE; ++i) {
      md5in[i] = inData[i];
    }
    // calculate MD5 from actual data
    MD5 md = new MD5();
    // Only the payload after the stored digest is hashed, mirroring exactly what seal hashed.
    md.update(inData, MD5_SIZE, inData.length - MD5_SIZE);
    byte[] md5res = md.digest();
    // compare
    for (int i = 0; i < MD5_SIZE; ++i) {
      // Any differing byte rejects the message and leaves the holder's data unchanged.
      if (md5in[i] != md5res[i]) return false;
    }
    // check passed
    byte[] outData = new byte[inData.length - MD5_SIZE];
    for (int i = 0; i < inData.length - MD5_SIZE; ++i)
      outData[i] = inData[i + MD5_SIZE];
    data.setData(outData);
    return true;
  }
}
