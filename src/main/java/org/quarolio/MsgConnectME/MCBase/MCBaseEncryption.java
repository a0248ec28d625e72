package org.quarolio.MsgConnectME.MCBase;

/**
 * Encryption runs last when sending and first when receiving. A false from encrypt sends the block
 * with EncryptID 0.
 */
public abstract class MCBaseEncryption extends MCBaseTransformer
{
    /**
     <P>Encrypts DataHolder data block.</P>
     @param  ADest Remote address
     @param  Data Data holder
     @return True if encryption is complete successfully
    */
    protected abstract boolean encrypt(String ADest, MCMessageDataHolder Data);
    /**
     <P>Decrypts DataHolder data block.</P>
     @param  ASender Remote address
     @param  Data Data holder
     @return True if decryption is complete successfully
    */
    protected abstract boolean decrypt(String ASender, MCMessageDataHolder Data);
}
