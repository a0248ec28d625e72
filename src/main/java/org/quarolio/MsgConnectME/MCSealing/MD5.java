/*
 * Wraps a MessageDigest for MD5: update feeds it a slice of bytes, and digest returns the 16-byte
 * hash and resets the digest for the next message.
 */
package org.quarolio.MsgConnectME.MCSealing;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest of one message, computed by the platform's MessageDigest.
 */
public class MD5 {
  private MessageDigest md;

  public MD5() {
    try {
      md = MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      // A platform without MD5 fails at construction, with an unchecked exception.
      throw new RuntimeException(e.toString());
    }
  }

  public void update(byte[] input, int offset, int length) {
    md.update(input, offset, length);
  }

  public byte[] digest() {
    return md.digest();
  }
}
