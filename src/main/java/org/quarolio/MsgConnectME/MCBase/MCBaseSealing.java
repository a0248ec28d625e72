package org.quarolio.MsgConnectME.MCBase;

/**
 * Sealing runs between compression and encryption. It signs the compressed data on send, and
 * unseal runs after decryption on receive.
 */
public abstract class MCBaseSealing extends MCBaseTransformer
{
    /**
     Seals Data block.
     Must do some data signing and set Data / DataLen properties accordingly.

     @param  ADest Remote address
     @param  Data  Data holder
    
     @return Boolean flag indicating a success of an operation
    */
    protected abstract boolean seal(String ADest, MCMessageDataHolder Data);
    /**
     Unsigns Data block.
     Must verify data and set Data / DataLen properties accordingly.

     @param  ASender Remote address
     @param  Data Data holder
    
     @return Boolean flag indicating a success of an operation
    */
    protected abstract boolean unseal(String ASender, MCMessageDataHolder Data);
}
